package com.telvelin.sleepnumber

import android.service.quicksettings.Tile

/**
 * One-tap "bed light" Quick Settings tile. Toggles the bed light.
 */
class LightTileService : BedTileService() {
    override fun onStartListening() = updateTile()
    /**
     * A null status counts as off, so a tap with unknown state turns the light on.
     */
    override fun onClick() = runBed {
        // After a cold connect nothing is known yet, so the bed is read before the toggle.
        if (app().ble.status.value == null) app().ble.refresh()
        app().ble.setLight(!(app().ble.status.value?.lightOn == true))
    }
    override fun updateTile() {
        val t = qsTile ?: return
        val on = app().ble.status.value?.lightOn == true
        t.state = when {
            // A saved MAC keeps the tile usable while disconnected; it is unavailable only with
            // neither.
            app().ble.connected.value || app().prefs.bedMac.isNotBlank() ->
                if (on) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
            else -> Tile.STATE_UNAVAILABLE
        }
        t.label = if (on) "Light on" else "Bed light"
        t.updateTile()
    }
}
