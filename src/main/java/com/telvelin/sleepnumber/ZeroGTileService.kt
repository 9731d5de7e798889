package com.telvelin.sleepnumber

import android.service.quicksettings.Tile

/**
 * Quick-settings "Zero G" tile: one tap sends both sides to the ZERO_G preset.
 * The tile is unavailable until a bed address is stored.
 */
class ZeroGTileService : BedTileService() {

    override fun onStartListening() {
        updateTile()
    }

    override fun updateTile() {
        qsTile?.apply {
            // A blank stored address marks the tile unavailable, so it cannot be tapped to send a
            // preset.
            state = if (app().prefs.bedMac.isNotBlank()) Tile.STATE_INACTIVE
                    else Tile.STATE_UNAVAILABLE
            label = "Zero G"
            // Inside apply this calls Tile.updateTile on the tile, not this method again.
            updateTile()
        }
    }

    override fun onClick() {
        runBed { app().ble.setPresetBoth(FoundationPreset.ZERO_G) }
    }
}
