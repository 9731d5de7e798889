package com.telvelin.sleepnumber.ble

/**
 * The bed's reported foundation state: whether it is moving and the head and foot positions. The
 * reply names one head byte; the right head and the last preset are not in it.
 */
data class FoundationStatus(
    val moving: Boolean,
    val leftHead: Int,
    val foot: Int,
)
