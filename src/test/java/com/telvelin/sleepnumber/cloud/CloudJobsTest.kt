/*
 * Runs the SleepIQ cloud jobs through a fresh BedViewModel against a local SleepIqServer. The
 * app's shared cloud client is pointed at that server before each view model is built. until()
 * idles the main looper and polls the UI state every 20 ms for up to 10 s. It returns the first
 * state that passes, so tests can assert on that same snapshot.
 */
package com.telvelin.sleepnumber.cloud

import android.os.Looper.getMainLooper
import androidx.test.core.app.ApplicationProvider
import com.telvelin.sleepnumber.BedProtocol
import com.telvelin.sleepnumber.BedSide
import com.telvelin.sleepnumber.BedUiState
import com.telvelin.sleepnumber.BedViewModel
import com.telvelin.sleepnumber.FoundationPreset
import com.telvelin.sleepnumber.Prefs
import com.telvelin.sleepnumber.SleepNumberApp
import com.telvelin.sleepnumber.stubs.sleepiq.SleepIqServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The SleepIQ jobs through BedViewModel, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class CloudJobsTest {
    private val app = ApplicationProvider.getApplicationContext<SleepNumberApp>()
    private lateinit var server: SleepIqServer
    private lateinit var vm: BedViewModel

    /**
     * The view model is built last, so it sees the server URL and any credentials a test stored
     * before calling this.
     */
    private fun start(fuzion: Boolean = false) {
        server = SleepIqServer(fuzion, "ann@example.com" to "pw")
        app.cloud.serverUrl = server.url
        vm = BedViewModel(app)
    }

    private fun until(check: (BedUiState) -> Boolean): BedUiState {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle()
            if (check(vm.ui.value)) return vm.ui.value
            Thread.sleep(20)
        }
        throw AssertionError("timed out: ${vm.ui.value}")
    }

    @After fun stop() = server.close()

    @Test fun signInShowsTheBedAndSignOutKeepsTheEmail() {
        start()
        vm.signInCloud("ann@example.com", "pw")
        val s = until { it.cloud.signedIn }
        assertEquals(listOf("Ann", "Ben", 40, 60), listOf(s.left.name, s.right.name, s.left.sleepNumber, s.right.sleepNumber))
        assertEquals("i8", s.cloud.model)
        assertFalse(s.cloud.fuzion)
        assertEquals("SleepIQ signed in", s.toast)

        vm.signOutCloud()
        // Checked at once, with no idling: sign-out has already cleared the client's session and
        // the stored password, while the email stays.
        assertFalse(app.cloud.signedIn)
        assertEquals("ann@example.com", vm.ui.value.cloud.email)
        assertEquals("", Prefs(app).cloudPassword)
    }

    @Test fun aRefreshThatEndsAfterSignOutChangesNothing() {
        start()
        vm.signInCloud("ann@example.com", "pw")
        until { it.cloud.signedIn }
        vm.refreshNow()
        shadowOf(getMainLooper()).idle()
        // The snapshot is back and waits for the main thread; Sign out comes first.
        while (shadowOf(getMainLooper()).isIdle) Thread.onSpinWait()
        vm.signOutCloud()
        // The late snapshot runs now. It must neither sign the view model back in nor replace the
        // Signed out status.
        shadowOf(getMainLooper()).idle()
        assertFalse(vm.ui.value.cloud.signedIn)
        assertEquals("Signed out", vm.ui.value.cloud.statusText)
    }

    @Test fun wrongPasswordShowsTheMessage() {
        start()
        vm.signInCloud("ann@example.com", "nope")
        // A failed sign-in raises a toast, so the toast is the signal to stop waiting.
        val s = until { it.toast != null }
        assertEquals("Wrong SleepIQ email or password", s.cloud.statusText)
        assertFalse(s.cloud.signedIn)
    }

    @Test fun savedCredentialsSignInSilentlyAtStart() {
        // Stored before start(), so the new view model signs in on its own.
        Prefs(app).apply { cloudEmail = "ann@example.com"; cloudPassword = "pw" }
        start()
        val s = until { it.cloud.signedIn }
        assertEquals("Ann", s.left.name)
        // A silent sign-in shows no toast.
        assertNull(s.toast)
    }

    @Test fun classicBedCommandsAndPauseGoThroughRest() {
        start()
        vm.signInCloud("ann@example.com", "pw")
        until { it.cloud.signedIn }
        vm.draftSleepNumber(BedSide.LEFT, 55)
        // A classic, non-Fuzion bed: the draft goes out over the REST endpoints, and the server's
        // record confirms it.
        vm.applySleepNumber(BedSide.LEFT)
        until { it.left.sleepNumber == 55 }
        assertEquals(55, server.left.sleepNumber)

        vm.setPauseMode(true)
        until { it.cloud.pauseMode == true }
        assertTrue(server.paused)
    }

    @Test fun footAndStopMotionReachTheRightSide() {
        start()
        // Set on the server before sign-in, so the first snapshot carries it.
        server.right.foot = 20
        vm.signInCloud("ann@example.com", "pw")
        until { it.right.foot == 20 }
        vm.draftFoot(0)
        vm.applyFoot(BedSide.RIGHT)
        // Moves the clock 400 ms before waiting, since until() only idles and never advances time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400))
        until { server.right.foot == 0 }

        vm.stopMotion()
        until { server.right.motionStops == 1 }
        // One stop reaches each side, though the call names neither.
        assertEquals(1, server.left.motionStops)
    }

    @Test fun fuzionBedCommandsGoThroughBamkey() {
        start(fuzion = true)
        vm.signInCloud("ann@example.com", "pw")
        val s = until { it.cloud.signedIn }
        assertTrue(s.cloud.fuzion)
        // A Fuzion account also switches the view model's protocol.
        assertEquals(BedProtocol.Fuzion, s.protocol)
        assertEquals(60, s.right.sleepNumber)

        vm.preset(BedSide.RIGHT, FoundationPreset.ZERO_G)
        // The server's Zero G position for the right side is head 15, foot 25.
        until { it.right.head == 15 }
        assertEquals(25, server.right.foot)
    }
}
