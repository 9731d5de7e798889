package com.telvelin.sleepnumber

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.Manifest.permission.POST_NOTIFICATIONS
import android.bluetooth.BluetoothManager
import android.os.Looper.getMainLooper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.telvelin.sleepnumber.stubs.StandInBed
import java.time.Duration
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.junit.rules.TimeoutRule

/** The app as a phone runs it, with the stand-in bed in range; helpers shared by the job tests. */
abstract class BedRig {
    /**
     * This bounds the whole test; each until has its own 20 s limit.
     */
    @get:Rule val timeout: TimeoutRule = TimeoutRule.seconds(90)
    /**
     * An empty rule is used because ActivityScenario, not the rule, launches the activity.
     */
    @get:Rule val compose = createEmptyComposeRule()

    val app: SleepNumberApp get() = ApplicationProvider.getApplicationContext()
    var bed = StandInBed()
    lateinit var scenario: ActivityScenario<MainActivity>
    lateinit var activity: MainActivity
    lateinit var vm: BedViewModel
    /**
     * This reads the current state on every access, never a copy held from earlier.
     */
    val ui get() = vm.ui.value

    /** Bluetooth on (or off), permissions granted (or not), the bed advertising. */
    fun phone(granted: Boolean = true, bluetooth: Boolean = true) {
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(bluetooth)
        if (granted) shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, POST_NOTIFICATIONS)
        // The bed is added to scan results, so it must advertise before the app scans.
        bed.advertise(app)
    }

    /** The phone, then MainActivity. */
    fun launch(granted: Boolean = true, bluetooth: Boolean = true) {
        phone(granted, bluetooth)
        // The view-model factory keeps the first test's Application in a static; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity {
            activity = it
            // The model comes from the activity's provider, so it is the same instance the screen
            // uses.
            vm = ViewModelProvider(it)[BedViewModel::class.java]
        }
        compose.waitForIdle()
    }

    /** Ends this test's activity, or the next test would find it. */
    @After fun close() { if (::scenario.isInitialized) scenario.close() }

    /** Scans, connects to the listed bed and refreshes (MCR), all from the screen. */
    fun connected() {
        launch()
        click("Scan")
        until { ui.discovered.isNotEmpty() }
        click("Connect")
        until { ui.connected }
        // A Fuzion bed gets no MCR status refresh, so this waits for nothing more.
        if (bed.fuzion) return
        click("Refresh")
        // The wait lasts until the screen holds the bed's own numbers, not the defaults.
        until { ui.left.sleepNumber == bed.sleepNumber[0] && ui.right.sleepNumber == bed.sleepNumber[1] }
    }

    /** Runs main-looper work (bed replies, view-model coroutines) until [done], without moving the clock. */
    fun until(done: () -> Boolean) {
        // The limit runs on the wall clock, since the looper clock does not move here.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            // The status and the log are added only once a view-model exists.
            check(System.currentTimeMillis() < end) { "timed out" + if (::vm.isInitialized) "; ${ui.statusText}; ${ui.log}" else "" }
            shadowOf(getMainLooper()).idle()
            // The short sleep lets work on other threads post its results back to the main looper.
            Thread.sleep(2)
        }
    }

    /** Lets [ms] of main-looper time pass (delays, pumping, motion). */
    fun pass(ms: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun click(text: String, index: Int = 0) {
        // index picks among controls with the same text, such as 1 for the right side; scrolling
        // first reaches controls below the fold.
        compose.onAllNodesWithText(text)[index].performScrollTo().performClick()
    }

    fun shows(text: String) {
        // A substring match with onFirst passes when the text appears more than once.
        compose.onAllNodesWithText(text, substring = true).onFirst().assertExists()
    }
}
