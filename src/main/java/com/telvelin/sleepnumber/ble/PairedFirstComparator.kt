package com.telvelin.sleepnumber.ble

import com.telvelin.sleepnumber.DiscoveredBed

// Beds of kind "paired" sort before all others.
class PairedFirstComparator : Comparator<DiscoveredBed> {
    override fun compare(a: DiscoveredBed, b: DiscoveredBed): Int {
        // Arguments are swapped so true sorts before false; non-paired beds compare equal.
        return compareValues(b.kind == "paired", a.kind == "paired")
    }
}
