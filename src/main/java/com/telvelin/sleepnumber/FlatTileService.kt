package com.telvelin.sleepnumber

import android.service.quicksettings.Tile

/** One-tap "bed flat" Quick Settings tile — sends the FLAT foundation preset to both sides. */
class FlatTileService : BedTileService() {
    override fun onStartListening() = updateTile()
    override fun onClick() = runBed { app().ble.setPresetBoth(FoundationPreset.FLAT) }
    override fun updateTile() {
        // qsTile is null while the tile is not bound, so the update is skipped.
        val t = qsTile ?: return
        // Without a saved bed MAC the tile cannot act; it is never shown active.
        t.state = if (app().prefs.bedMac.isBlank()) Tile.STATE_UNAVAILABLE else Tile.STATE_INACTIVE
        t.label = "Bed flat"
        t.updateTile()
    }
}
