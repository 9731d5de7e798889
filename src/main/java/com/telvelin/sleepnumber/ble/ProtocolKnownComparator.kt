package com.telvelin.sleepnumber.ble

import com.telvelin.sleepnumber.BedProtocol
import com.telvelin.sleepnumber.DiscoveredBed

// After the previous ordering, beds with a known protocol sort first.
class ProtocolKnownComparator(
    private val previous: Comparator<DiscoveredBed>,
) : Comparator<DiscoveredBed> {
    override fun compare(a: DiscoveredBed, b: DiscoveredBed): Int {
        val previousCompare = previous.compare(a, b)
        // Only ties from the previous ordering fall through to the protocol check.
        if (previousCompare != 0) return previousCompare
        // Swapped arguments put known protocols first; any two known protocols compare equal.
        return compareValues(b.protocol != BedProtocol.Unknown, a.protocol != BedProtocol.Unknown)
    }
}
