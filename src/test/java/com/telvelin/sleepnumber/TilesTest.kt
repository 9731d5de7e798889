package com.telvelin.sleepnumber

import android.service.quicksettings.Tile
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** The Quick Settings tiles, each tapped with the link down. */
@RunWith(AndroidJUnit4::class)
class TilesTest : BedRig() {

    /**
     * The MAC is saved without connecting, so each tile starts from a saved bed alone.
     */
    @Test fun eachTileSendsItsCommandToTheSavedBedFromAColdStart() {
        phone()
        app.prefs.bedMac = bed.mac
        tap(FlatTileService::class.java)
        until { bed.lastPreset.all { it == 4 } }
        tap(ZeroGTileService::class.java)
        until { bed.lastPreset.all { it == 5 } }
        tap(LightTileService::class.java)
        until { bed.lightOn }
        // Each tap drops the link first, so each of the three tiles opened its own link.
        assertEquals(3, bed.links)
        // A second tap on the light tile switches it off.
        tap(LightTileService::class.java)
        until { !bed.lightOn }
    }

    @Test fun tilesAreUnavailableWithoutASavedBed() {
        phone()
        // Without a saved MAC, every tile is unavailable and a click must do nothing.
        for (cls in listOf(FlatTileService::class.java, ZeroGTileService::class.java, LightTileService::class.java)) {
            val tile = Robolectric.setupService(cls)
            tile.onStartListening()
            assertEquals(Tile.STATE_UNAVAILABLE, tile.qsTile.state)
            tile.onClick()
        }
        // This gives any link attempt time to happen; none may.
        pass(1_000)
        assertEquals(0, bed.links)
    }

    /** Drops the link, then starts the tile and taps it once it shows as available. */
    private fun tap(cls: Class<out BedTileService>) {
        // Dropping the link makes the tile open one itself.
        app.ble.disconnect()
        val tile = Robolectric.setupService(cls)
        tile.onStartListening()
        // A tile with a saved bed must not show as unavailable.
        assertNotEquals(Tile.STATE_UNAVAILABLE, tile.qsTile.state)
        tile.onClick()
    }
}
