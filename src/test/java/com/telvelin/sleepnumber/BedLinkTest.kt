/*
 * Exercises the Bluetooth link across its life, from permissions and scanning to connect,
 * disconnect and reconnect, all through the screen that BedRig launches. StandInBed counts the
 * links it accepts, and the tests read that count to prove whether a reconnect happened.
 */
package com.telvelin.sleepnumber

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvelin.sleepnumber.stubs.StandInBed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Start, permissions, scan, connect, the foreground service, a dropped link, disconnect and forget. */
@RunWith(AndroidJUnit4::class)
class BedLinkTest : BedRig() {

    @Test fun screenAsksForPermissionsThenScansAndListsTheBed() {
        launch(granted = false)
        shows("Bluetooth permission required")
        // The user allows Bluetooth in the request the screen made at start, and declines notifications.
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        // The results mark POST_NOTIFICATIONS denied and every other requested permission granted,
        // matching the grants made on the shadow app just above.
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, request.requestedPermissions.map { if (it == POST_NOTIFICATIONS) PERMISSION_DENIED else PERMISSION_GRANTED }.toIntArray())
        until { ui.discovered.isNotEmpty() }
        shows(bed.name)
    }

    @Test fun otherDevicesAreListedOnlyWithShowAllBle() {
        launch()
        // A second advertiser with a name that is not bed-shaped; it is listed only once Show all
        // BLE is on.
        StandInBed(mac = "11:22:33:44:55:66", name = "Speaker").advertise(app)
        click("Scan")
        until { ui.discovered.isNotEmpty() }
        assertEquals(listOf(bed.mac), ui.discovered.map { it.address })
        click("Show all BLE")
        until { ui.discovered.size == 2 }
    }

    @Test fun bluetoothOffIsShown() {
        launch(bluetooth = false)
        shows("Turn Bluetooth on")
    }

    @Test fun connectRemembersTheBedAndKeepsTheLinkInTheForeground() {
        connected()
        assertTrue(bed.linked)
        assertEquals(bed.mac, app.prefs.bedMac)
        shows("Bluetooth · live")
        val start = shadowOf(app).nextStartedService
        // Runs the service with the same intent the app started it with, so the notification it
        // posts in the foreground can be read.
        val service = Robolectric.buildService(BedForegroundService::class.java, start).create().startCommand(0, 1).get()
        assertEquals("Bed connected", shadowOf(service).lastForegroundNotification.extras.getString("android.text"))

        click("Disconnect")
        until { !bed.linked }
        assertEquals(BedForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        shows("Disconnected")
        pass(2_500)   // a reconnect would have linked again by now
        assertEquals(ConnectionState.Disconnected, ui.connection)
        // One link in total shows that no reconnect followed the user's Disconnect.
        assertEquals(1, bed.links)

        click("Forget bed")
        until { app.prefs.bedMac.isBlank() }
        shows("Scan for the bed")
    }

    @Test fun fuzionBedIsConnectedAndDriven() {
        // Replaced before connected(), so the advertised service UUID is Fuzion's; connected()
        // then skips Refresh.
        bed = StandInBed(fuzion = true)
        connected()
        assertEquals(BedProtocol.Fuzion, ui.protocol)
        shows("· Fuzion")
        click("+5")
        click("Apply")
        until { bed.pumping[0] }
        pass(StandInBed.PUMP_MS)
        // The bed started at 45, and no Refresh ran for Fuzion, so the 40 it reaches is the value
        // the screen sent, not one read back from the bed.
        assertEquals(40, bed.sleepNumber[0])
    }

    @Test fun reconnectsAfterTheLinkDrops() {
        connected()
        bed.dropLink()
        until { ui.connection == ConnectionState.Reconnecting }
        // Moves the clock so a delayed reconnect can run; until() only drains work that is ready.
        pass(2_000)
        until { ui.connected }
        // A second accepted link proves the app reconnected on its own.
        assertEquals(2, bed.links)
        assertTrue(bed.linked)
        assertFalse(ui.isBusy)
    }
}
