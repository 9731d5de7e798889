package com.telvelin.sleepnumber.ble

/**
 * The features the system reply reports that the live status holds: foot warming.
 */
data class SystemFeatures(
    val hasFootWarming: Boolean,
)
