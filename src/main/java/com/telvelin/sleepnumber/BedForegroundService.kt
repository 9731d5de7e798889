package com.telvelin.sleepnumber

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Keeps the bed link while the app is in the background, with a notification that shows the link state. */
class BedForegroundService : Service() {

    private val scope = MainScope()
    private var watch: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notifications = getSystemService(NotificationManager::class.java)!!
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW),
        )
        val ble = (application as SleepNumberApp).ble
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification(ble.connected.value),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
        )
        watch?.cancel()
        watch = scope.launch { ble.connected.collect { notifications.notify(NOTIFICATION_ID, notification(it)) } }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun notification(connected: Boolean): Notification =
        NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_qs)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(if (connected) "Bed connected" else "Bed not connected")
            .setOngoing(true)
            .build()

    companion object {
        private const val CHANNEL = "bed_link"
        private const val NOTIFICATION_ID = 1

        fun start(context: Context) =
            ContextCompat.startForegroundService(context, Intent(context, BedForegroundService::class.java))

        fun stop(context: Context) {
            context.stopService(Intent(context, BedForegroundService::class.java))
        }
    }
}
