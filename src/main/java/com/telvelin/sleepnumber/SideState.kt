package com.telvelin.sleepnumber

/**
 * Observable state per bed side.
 *
 * Values the bed has reported (sleepNumber, head, foot) are kept apart from the
 * local intent the controls drive (draftSleepNumber, draftHead, draftFoot).
 *
 * Defaults are placeholders.
 */
data class SideState(
    val sleepNumber: Int = 35,     // last sleep number reported by the bed
    val draftSleepNumber: Int = 35,// local intent while dragging the pressure line
    val pumping: Boolean = false,
    val head: Int = 0,             // last head angle reported
    val draftHead: Int = 0,        // local intent while dragging the head handle
    val foot: Int = 0,
    val draftFoot: Int = 0,
    val favoriteSn: Int? = null,   // a comfort number to snap back to
    // Occupancy; null when unknown.
    val inBedLikely: Boolean? = null,
    // warmerMinutes is the requested auto-off time.
    val warmer: WarmerLevel = WarmerLevel.OFF,
    val warmerMinutes: Int = 30,
    val lastPreset: FoundationPreset? = null,
    val name: String = "",
)
