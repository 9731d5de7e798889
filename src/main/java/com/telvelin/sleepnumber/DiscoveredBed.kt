package com.telvelin.sleepnumber

/** One bed discovered by the BLE scanner. */
data class DiscoveredBed(
    val address: String,
    val name: String,
    val rssi: Int,
    val kind: String = "nearby",
    val protocol: BedProtocol = BedProtocol.Unknown,
)
