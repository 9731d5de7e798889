package com.telvelin.sleepnumber.stubs

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.Manifest.permission.POST_NOTIFICATIONS
import android.bluetooth.BluetoothManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper.getMainLooper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvelin.sleepnumber.BedViewModel
import com.telvelin.sleepnumber.MainActivity
import com.telvelin.sleepnumber.SleepNumberApp
import com.telvelin.sleepnumber.stubs.sleepiq.SleepIqServer
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (`mvn -B test -Pstart`): the app as a phone runs it, with the stand-in bed in
 * range and the stand-in SleepIQ server on 127.0.0.1 (both stand in for what can't be had here).
 * Permissions are granted and Bluetooth is on, as a user would have it; the app scans, connects,
 * reads the bed and signs in; the status and the log go to stdout and the screen to target/.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val app: SleepNumberApp = ApplicationProvider.getApplicationContext()

    @Test fun start() = SleepIqServer(false, "sleeper@example.com" to "good-night").use { server ->
        val bed = StandInBed(mac = "64:DB:8B:1A:2B:3C")   // the bed the account owns
        server.left.sleepNumber = bed.sleepNumber[0]
        server.right.sleepNumber = bed.sleepNumber[1]
        app.cloud.serverUrl = server.url
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, POST_NOTIFICATIONS)
        bed.advertise(app)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val vm = ViewModelProvider(activity)[BedViewModel::class.java]
        vm.startScan()
        until { vm.ui.value.discovered.isNotEmpty() }
        vm.connect(vm.ui.value.discovered.first().address)
        until { vm.ui.value.connected }
        vm.refreshNow()
        until { app.ble.status.value != null }
        vm.signInCloud("sleeper@example.com", "good-night")
        until { vm.ui.value.cloud.signedIn && !vm.ui.value.isBusy }
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500))

        val ui = vm.ui.value
        println("Status: ${ui.statusText} · ${ui.mac} · ${ui.protocol}")
        println("SleepIQ: ${ui.cloud.statusText}")
        println("Sleep numbers: ${ui.left.name} ${ui.left.sleepNumber}, ${ui.right.name} ${ui.right.sleepNumber}")
        ui.log.forEach { println("Log: $it") }
        val view = activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        val png = File("target/app-start.png")
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${png.absolutePath}")
    }

    /** Runs main-looper work (the bed's replies, the app's coroutines) until [done]. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(getMainLooper()).idle()
            Thread.sleep(2)
        }
    }
}
