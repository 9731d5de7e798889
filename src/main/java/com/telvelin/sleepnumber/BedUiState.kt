package com.telvelin.sleepnumber

/** Everything the screen needs. Immutable; updates produce a new copy. */
data class BedUiState(
    val connection: ConnectionState = ConnectionState.Disconnected,
    val statusText: String = "Not connected",
    val mac: String? = null,
    val firmware: String? = null,
    val left: SideState = SideState(name = "Left"),
    val right: SideState = SideState(name = "Right"),
    val lightOn: Boolean = false,
    val lightBrightness: Int = 10,
    val foundationMoving: Boolean = false,
    val hasFootControl: Boolean = true,
    val hasFootWarming: Boolean = false,
    val hasMassage: Boolean = false,
    val discovered: List<DiscoveredBed> = emptyList(),
    val log: List<String> = emptyList(),
    val isBusy: Boolean = false,
    val toast: String? = null,
    val cloud: CloudInfo = CloudInfo(),
    val keepConnection: Boolean = true,
    val lastError: String? = null,
    val protocol: BedProtocol = BedProtocol.Unknown,
    val modelLabel: String = "iLE Flextop · FlexFit 3",
    // Show every BLE-advertising device in range, not just bed-shaped ones.
    val showAllDevices: Boolean = false,
) {
    /**
     * True while either side reports pumping, so a single flag covers both chambers. Each side
     * keeps its own pumping state, and this is derived on every read rather than stored.
     */
    val anyPumping: Boolean get() = left.pumping || right.pumping
    /**
     * Only the Connected state counts as connected, so connecting or any other intermediate state
     * reads as false here and in canControl.
     */
    val connected: Boolean get() = connection == ConnectionState.Connected

    /**
     * True when the bed can be controlled: either an active BLE connection or
     * a signed-in cloud session.
     */
    val canControl: Boolean get() = connected || cloud.signedIn
}
