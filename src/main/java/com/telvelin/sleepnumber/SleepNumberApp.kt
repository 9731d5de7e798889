package com.telvelin.sleepnumber

import android.app.Application
import com.telvelin.sleepnumber.ble.SleepNumberBleClient
import com.telvelin.sleepnumber.cloud.SleepIqClient

/**
 * Process-wide singletons, created once in [onCreate] and reached through the
 * Application instance.
 */
class SleepNumberApp : Application() {

    /**
     * Reading any of these before onCreate has run throws UninitializedPropertyAccessException.
     */
    lateinit var ble: SleepNumberBleClient
        private set

    lateinit var cloud: SleepIqClient
        private set

    lateinit var prefs: Prefs
        private set

    override fun onCreate() {
        super.onCreate()
        // Prefs is created before the clients, so it is already set if either constructor reads
        // app state.
        prefs = Prefs(this)
        ble = SleepNumberBleClient(this)
        cloud = SleepIqClient()
    }
}
