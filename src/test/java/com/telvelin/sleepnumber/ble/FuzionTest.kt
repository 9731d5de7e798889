/*
 * Checks Fuzion framing and decoding, the name test for bed-like devices, and the order in which
 * discovered devices are listed.
 */
package com.telvelin.sleepnumber.ble

import com.telvelin.sleepnumber.BedProtocol
import com.telvelin.sleepnumber.DiscoveredBed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FuzionTest {
    @Test fun framesAndDecodes() {
        assertEquals("66 55 7a 49 6f 4e 03 00 44 45 43 64 57 09 ea", Mcr.hex(Fuzion.blob("DEC")))
        assertEquals("PSNS left 40", Fuzion.decode(Fuzion.blob(Fuzion.command("PSNS", listOf("left", "40")))))
        // A trailing control byte is dropped from text replies.
        assertEquals("PASS:ok", Fuzion.decode("PASS:ok\u0001".toByteArray()))
        // Bytes that are not text come back as hex.
        assertEquals("01 02", Fuzion.decode(byteArrayOf(1, 2)))
    }

    @Test fun bedShapedNames() {
        listOf("Sleep Number 360", "BAM-12", "AA:BB:CC:DD:EE:FF").forEach { assertTrue(it, Fuzion.looksLikeSmartBed(it)) }
        listOf("Pixel Buds", "").forEach { assertFalse(it, Fuzion.looksLikeSmartBed(it)) }
    }

    @Test fun discoveredOrderIsPairedThenKnownProtocolThenSignal() {
        val a = DiscoveredBed("A", "a", -40)
        val b = DiscoveredBed("B", "b", -70, protocol = BedProtocol.Mcr)
        val c = DiscoveredBed("C", "c", -90, kind = "paired")
        val d = DiscoveredBed("D", "d", -50, protocol = BedProtocol.Fuzion)
        // c is paired, so it leads despite the weakest signal. d and b both have a known protocol,
        // and d's -50 beats b's -70. a comes last.
        assertEquals(listOf(c, d, b, a), listOf(a, b, c, d).sortedWith(SleepNumberBleClient.BED_ORDER))
    }
}
