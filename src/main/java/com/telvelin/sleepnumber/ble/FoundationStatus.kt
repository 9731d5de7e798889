package com.telvelin.sleepnumber.ble

/**
 * The bed's reported foundation state: whether it is moving, the head and foot positions, and the
 * last preset if the bed reported one.
 */
data class FoundationStatus(
    val moving: Boolean,
    val leftHead: Int,
    val rightHead: Int,
    val foot: Int,
    val lastPreset: Int?,
)
