/*
 * Drives each bed control through the screen or the view model and checks the result in
 * StandInBed's own fields, after BedRig's connected() has scanned, connected and refreshed.
 * until() only runs work already queued on the main looper and never moves the clock. Tests
 * therefore call pass() wherever the bed or the app waits on time: PUMP_MS for a new sleep number
 * to land, MOVE_MS for motion, and short passes before waits that follow timed steps.
 */
package com.telvelin.sleepnumber

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvelin.sleepnumber.stubs.StandInBed.Companion.MOVE_MS
import com.telvelin.sleepnumber.stubs.StandInBed.Companion.PUMP_MS
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

/** Each control on the screen, through the real client, to the stand-in bed's state. */
@RunWith(AndroidJUnit4::class)
class BedControlTest : BedRig() {

    @Test fun refreshShowsTheBedsLiveStatus() {
        // The bed is set before connected(), so its first Refresh reads these values; the sleep
        // numbers keep StandInBed's defaults of 45 and 60.
        bed.head[0] = 30; bed.foot = 10; bed.lightOn = true
        bed.favorite[1] = 55; bed.warmerTemp[1] = 57; bed.warmerMinutes[1] = 90
        connected()
        shows("Sleep number 45")
        shows("Sleep number 60")
        shows("Head 30")
        shows("Foot 10")
        shows("Favorite 55")
        // 57 is the bed's medium warmer level, shown as Med, and the 90 comes from warmerMinutes.
        shows("Foot warmer Med · 90 min")
        assertEquals(true, ui.lightOn)
    }

    @Test fun sleepNumberIsNudgedAndApplied() {
        connected()
        // The left draft starts at the bed's 45, so +5 and Apply ask for 50.
        click("+5")
        click("Apply")
        until { bed.pumping[0] }
        pass(PUMP_MS)
        assertEquals(50, bed.sleepNumber[0])
    }

    @Test fun headAndFootFollowTheirDrafts() {
        connected()
        vm.draftHead(BedSide.RIGHT, 30)
        vm.applyHead(BedSide.RIGHT)
        vm.draftFoot(20)
        // The bed keeps a single foot value, so the side named here does not change the result.
        vm.applyFoot(BedSide.LEFT)
        // Moves the clock before waiting, so steps the app holds back on a delay get sent; until()
        // alone never advances it.
        pass(400)
        until { bed.moving && ui.log.count { it.endsWith("→ 30") || it.endsWith("→ 20") } == 2 }
        // Both moves merge into one pending motion, which sets head and foot together once MOVE_MS
        // passes.
        pass(MOVE_MS)
        assertArrayEquals(intArrayOf(0, 30), bed.head)
        assertEquals(20, bed.foot)
    }

    @Test fun presetsMoveOneSideOrBoth() {
        connected()
        // The first Zero G control sends preset 5 for the left side alone; the Both control then
        // sends 4, flat, to each side.
        click("Zero G")
        until { bed.lastPreset[0] == 5 }
        click("Both Flat")
        until { bed.lastPreset.all { it == 4 } }
    }

    @Test fun lightSwitchesOnAndOff() {
        connected()
        click("Under-bed light")
        until { bed.lightOn }
        assertEquals(40, bed.lightBrightness)
        click("Under-bed light")
        until { !bed.lightOn }
    }

    @Test fun footWarmerGetsItsLevelAndMinutes() {
        connected()
        click("60 min", 1)
        click("High", 1)
        until { bed.warmerTemp[1] == 72 }
        // Level and minutes arrive in the same warmer frame, so once 72 is seen the minutes are
        // set too.
        assertEquals(60, bed.warmerMinutes[1])
    }

    @Test fun favoriteIsSavedAndApplied() {
        connected()
        click("Apply favorite")
        shows("No favorite stored for Left")
        compose.mainClock.advanceTimeBy(5_000)   // the snackbar goes
        click("Save favorite")
        until { bed.favorite[0] == 45 }
        // Changes the bed behind the app's back, so only a Refresh can show the 70 that Apply
        // favorite must move away from.
        bed.sleepNumber[0] = 70
        click("Refresh")
        until { ui.left.favoriteSn == 45 && ui.left.sleepNumber == 70 }
        click("Apply favorite")
        until { bed.pumping[0] }
        pass(PUMP_MS)
        assertEquals(45, bed.sleepNumber[0])
    }

    @Test fun stopPumpAndStopMotionHoldTheBed() {
        connected()
        click("+5", 1)
        click("Apply", 1)
        until { bed.pumping[1] }
        // Stopping while the right side pumps from 60 toward 65 cancels its pending step, so the
        // number stays at 60.
        click("Stop pump")
        until { !bed.pumping[1] }
        click("Both Zero G")
        until { bed.moving }
        click("Stop motion")
        until { "Stop motion" in ui.log }
        // Waits past both durations, so any step still pending would have landed before the
        // checks.
        pass(maxOf(PUMP_MS, MOVE_MS))
        assertEquals(60, bed.sleepNumber[1])
        assertArrayEquals(intArrayOf(0, 0), bed.head)
        assertFalse(bed.moving)
    }

    @Test fun scenesSetPresetsLightAndWarmers() {
        bed.warmerTemp[0] = 31
        connected()
        click("Movie")
        pass(200)
        until { bed.lastPreset.all { it == 3 } && bed.lightOn }
        click("Sleep")
        pass(300)
        until { bed.lastPreset.all { it == 4 } && !bed.lightOn && ui.log.count { "warmer Off" in it } == 2 }
        assertArrayEquals(intArrayOf(0, 0), bed.warmerTemp)
    }

    @Test fun sidesAreRenamed() {
        launch()
        compose.onNodeWithText("Left name").performTextInput("Ann")
        click("Save names")
        compose.onAllNodesWithText("Ann").assertCountEquals(2)   // the field and the side's title
        assertEquals("Ann", app.prefs.leftName)
        assertEquals("Right", app.prefs.rightName)
    }
}
