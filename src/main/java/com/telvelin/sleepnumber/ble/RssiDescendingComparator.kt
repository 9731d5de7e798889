package com.telvelin.sleepnumber.ble

import com.telvelin.sleepnumber.DiscoveredBed

// After the previous ordering, stronger signal (higher rssi) sorts first.
class RssiDescendingComparator(
    private val previous: Comparator<DiscoveredBed>,
) : Comparator<DiscoveredBed> {
    override fun compare(a: DiscoveredBed, b: DiscoveredBed): Int {
        val previousCompare = previous.compare(a, b)
        // A tie on all earlier keys falls through to signal strength.
        if (previousCompare != 0) return previousCompare
        // Swapped order sorts descending: rssi -40 comes before -70.
        return compareValues(b.rssi, a.rssi)
    }
}
