/*
 * Per-side pump reply from parsePumpStatus; pumping is true for any nonzero byte.
 */
package com.telvelin.sleepnumber.ble

data class PumpStatus(
    val leftSleepNumber: Int,
    val rightSleepNumber: Int,
    val leftPumping: Boolean,
    val rightPumping: Boolean,
)
