/*
 * Merges each live bed status into the UI state for both sides and the shared light and foundation
 * fields, then stores the reported sleep numbers in prefs. Both sides take the same foot position
 * and last preset from the snapshot. Zero warmer minutes or brightness, null favorites or
 * firmware, and preset codes with no FoundationPreset match keep the earlier values, and
 * hasFootWarming stays true once seen.
 */
package com.telvelin.sleepnumber

import com.telvelin.sleepnumber.ble.LiveBedStatus

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class LiveStatusCollector(private val model: BedViewModel) : FlowCollector<LiveBedStatus?> {
  override suspend fun emit(live: LiveBedStatus?) {
    // A null snapshot is ignored, leaving both UI state and prefs unchanged.
    if (live == null) return
    // For example, left shows 50 with draft 60 and live reports 55 without pumping: sleepNumber
    // becomes 55 but the draft stays 60; if either side reports pumping, the draft becomes 55.
    model._ui.update { s ->
      // Pending user drafts are kept unless the bed is pumping or moving, or the draft already matches the last value.
      s.copy(
        left =
          s.left.copy(
            sleepNumber = live.leftSn,
            draftSleepNumber = if (s.left.pumping || live.leftPumping) live.leftSn else if (s.left.draftSleepNumber != s.left.sleepNumber) s.left.draftSleepNumber else live.leftSn,
            pumping = live.leftPumping,
            head = live.leftHead,
            draftHead = if (live.moving) live.leftHead else if (s.left.draftHead != s.left.head) s.left.draftHead else live.leftHead,
            foot = live.foot,
            draftFoot = if (live.moving) live.foot else if (s.left.draftFoot != s.left.foot) s.left.draftFoot else live.foot,
            favoriteSn = live.leftFavorite ?: s.left.favoriteSn,
            warmer = live.leftWarmer,
            warmerMinutes = live.leftWarmerMinutes.takeIf { it > 0 } ?: s.left.warmerMinutes,
            lastPreset = FoundationPreset.entries.firstOrNull { it.code == live.lastPreset } ?: s.left.lastPreset,
          ),
        right =
          s.right.copy(
            sleepNumber = live.rightSn,
            draftSleepNumber = if (s.right.pumping || live.rightPumping) live.rightSn else if (s.right.draftSleepNumber != s.right.sleepNumber) s.right.draftSleepNumber else live.rightSn,
            pumping = live.rightPumping,
            head = live.rightHead,
            draftHead = if (live.moving) live.rightHead else if (s.right.draftHead != s.right.head) s.right.draftHead else live.rightHead,
            foot = live.foot,
            draftFoot = if (live.moving) live.foot else if (s.right.draftFoot != s.right.foot) s.right.draftFoot else live.foot,
            favoriteSn = live.rightFavorite ?: s.right.favoriteSn,
            warmer = live.rightWarmer,
            warmerMinutes = live.rightWarmerMinutes.takeIf { it > 0 } ?: s.right.warmerMinutes,
            lastPreset = FoundationPreset.entries.firstOrNull { it.code == live.lastPreset } ?: s.right.lastPreset,
          ),
        lightOn = live.lightOn,
        lightBrightness = live.lightBrightness.takeIf { it > 0 } ?: s.lightBrightness,
        foundationMoving = live.moving,
        hasFootControl = live.hasFootControl,
        hasFootWarming = live.hasFootWarming || s.hasFootWarming,
        hasMassage = live.hasMassage,
        firmware = live.firmware ?: s.firmware,
      )
    }
    // Prefs get the live values, not the drafts, so they hold what the bed last reported.
    model.prefs.lastLeftSn = live.leftSn
    model.prefs.lastRightSn = live.rightSn
  }
}
