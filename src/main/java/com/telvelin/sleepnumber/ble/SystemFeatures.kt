package com.telvelin.sleepnumber.ble

/**
 * Each side has its own light intensity value, so a single-board system still carries both.
 */
data class SystemFeatures(
    val dualBoard: Boolean,
    val hasMassageAndLighting: Boolean,
    val hasFootControl: Boolean,
    val hasUnderBedLight: Boolean,
    val hasFootWarming: Boolean,
    val leftLightIntensity: Int,
    val rightLightIntensity: Int,
)
