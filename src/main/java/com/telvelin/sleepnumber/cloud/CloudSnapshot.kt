/*
 * Holds one bed's identity and a paired left/right snapshot of each side's number, presence, head
 * and foot positions, warmer level and minutes, and favorite, with bed-wide pause, light and
 * feature flags.
 */
package com.telvelin.sleepnumber.cloud

import com.telvelin.sleepnumber.WarmerLevel

/**
 * Nullable fields may hold null when a value is absent, while the identity strings and the feature
 * flags always have a value; as a data class, equals and copy cover every field.
 */
data class CloudSnapshot(
    val bedId: String,
    val bedName: String,
    val model: String,
    val generation: String,
    val fuzion: Boolean,
    val macAddress: String,
    val leftName: String,
    val rightName: String,
    val leftSn: Int?,
    val rightSn: Int?,
    val leftInBed: Boolean?,
    val rightInBed: Boolean?,
    val leftHead: Int?,
    val rightHead: Int?,
    val leftFoot: Int?,
    val rightFoot: Int?,
    val pauseMode: Boolean?,
    val leftWarmer: WarmerLevel?,
    val rightWarmer: WarmerLevel?,
    val leftWarmerMinutes: Int?,
    val rightWarmerMinutes: Int?,
    val lightOn: Boolean?,
    val hasFootControl: Boolean,
    val hasFootWarming: Boolean,
    val leftFavorite: Int?,
    val rightFavorite: Int?,
)
