package com.telvelin.sleepnumber

import android.service.quicksettings.TileService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Base of the bed tiles: reaches the app's clients and runs bed commands off the main thread. */
abstract class BedTileService : TileService() {

    // Not cancelled with the tile: a tap's command finishes even after the panel closes.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun app(): SleepNumberApp = application as SleepNumberApp

    /**
     * Runs [block] against the bed, first connecting to the saved bed when the link is down; with
     * no saved bed, a failed connect or a failed command it quietly does nothing. The tile is
     * updated afterwards on the main thread.
     */
    fun runBed(block: suspend () -> Unit) {
        scope.launch {
            val mac = app().prefs.bedMac
            if (app().ble.connected.value || (mac.isNotBlank() && app().ble.connect(mac))) runCatching { block() }
            withContext(Dispatchers.Main) { updateTile() }
        }
    }

    abstract fun updateTile()
}
