/*
 * Immutable snapshot of a bed's live state: per-side firmness, pumping, head, favorite and warmer
 * settings, one shared foot position and light, plus feature flags.
 */
package com.telvelin.sleepnumber.ble

import com.telvelin.sleepnumber.WarmerLevel

/**
 * As a data class, a changed status comes from copy() with only the changed fields, and equality
 * compares every field; every field has a default.
 */
data class LiveBedStatus(
    val leftSn: Int = 35, val rightSn: Int = 35,
    val leftPumping: Boolean = false, val rightPumping: Boolean = false,
    val leftHead: Int = 0, val rightHead: Int = 0,
    val foot: Int = 0, val moving: Boolean = false,
    val lastPreset: Int? = null,
    val lightOn: Boolean = false, val lightBrightness: Int = 10,
    val leftFavorite: Int? = null, val rightFavorite: Int? = null,
    val leftWarmer: WarmerLevel = WarmerLevel.OFF, val rightWarmer: WarmerLevel = WarmerLevel.OFF,
    val leftWarmerMinutes: Int = 0, val rightWarmerMinutes: Int = 0,
    val hasFootControl: Boolean = true, val hasFootWarming: Boolean = false,
    val hasMassage: Boolean = false, val firmware: String? = null,
)
