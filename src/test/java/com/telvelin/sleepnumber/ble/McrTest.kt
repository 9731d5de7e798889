/*
 * Pins the app's MCR codec: checksum, framing, the bed address taken from a MAC, reassembly across
 * notification chunks, and each status parser's accept and reject cases.
 */
package com.telvelin.sleepnumber.ble

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class McrTest {
    /**
     * Builds a reply frame with the given function code and payload bytes, address 0x1234 and side
     * 0, so each parser case varies only the function and payload.
     */
    private fun reply(func: Int, vararg p: Int) = Mcr.build(2, 0x1234, 2, func, 0, ByteArray(p.size) { p[it].toByte() })

    @Test fun framing() {
        // The expected values fit a sum of running byte sums: for 1 and 2 the running sums are 1
        // and 3, for a total of 4, while 0xFF alone gives 255.
        assertEquals(4, Mcr.crc(byteArrayOf(1, 2)))
        assertEquals(255, Mcr.crc(byteArrayOf(-1)))
        assertEquals("16 16 02 00 00 12 34 02 00 00 11 12 00 28 03 0a",
            Mcr.hex(Mcr.build(2, 0x1234, 2, Mcr.FUNC_SET, Mcr.SIDE_RIGHT, byteArrayOf(0, 40))))
        // Only the last two octets form the address, 0x12 then 0x34, with either ':' or '-' as the
        // separator.
        assertEquals(0x1234, Mcr.bedAddressFromMac("AA:BB:CC:DD:12:34"))
        assertEquals(0x1234, Mcr.bedAddressFromMac("aa-bb-cc-dd-12-34"))
        assertThrows(IllegalArgumentException::class.java) { Mcr.bedAddressFromMac("1234") }
        assertArrayEquals(byteArrayOf(7, 8, 9), Mcr.payloadOf(reply(20, 7, 8, 9)))
        // Three bytes are too short to hold a frame, so there is no payload.
        assertNull(Mcr.payloadOf(byteArrayOf(1, 2, 3)))
    }

    @Test fun assemblesAReplySplitAcrossChunksAndStopsAtTheNextFrame() {
        val f = reply(18, 1, 2, 3, 4, 5)
        // A function-20 reply comes first, then f split after byte 14, then another function-18
        // reply. Only f's payload is expected, so assembly stops at the next frame.
        val chunks = listOf(reply(20, 9), f.copyOfRange(0, 14), f.copyOfRange(14, f.size), reply(18, 6))
        assertArrayEquals(f.copyOfRange(12, f.size), Mcr.assemblePayload(chunks, 18))
        assertNull(Mcr.assemblePayload(chunks, 42))
    }

    @Test fun pumpAndOutlet() {
        assertEquals(PumpStatus(40, 55, true, false), parsePumpStatus(listOf(reply(18, 0, 40, 55, 1, 0))))
        // A four-byte payload is one byte short.
        assertNull(parsePumpStatus(listOf(reply(18, 0, 40, 55, 1))))
        assertNull(parsePumpStatus(listOf(reply(20, 0, 40, 55, 1, 0))))
        assertEquals(OutletStatus(true, 80), parseOutletStatus(listOf(reply(20, 1, 80))))
        assertEquals(OutletStatus(false, 0), parseOutletStatus(listOf(reply(20, 0))))
        assertNull(parseOutletStatus(listOf(reply(19, 1, 80))))
    }

    @Test fun foundationAndFeatures() {
        val f = reply(18, 1, 30, 10, 5)
        assertNull(parseFoundationStatus(listOf(f.copyOfRange(0, 14))))
        assertEquals(FoundationStatus(true, 30, 10), parseFoundationStatus(listOf(f.copyOfRange(0, 14), f.copyOfRange(14, f.size))))
        assertNull(parseFoundationStatus(listOf(reply(37, 1, 30, 10, 5))))
        // 0x08 is set in the fourth byte here. 0x17 has bits 0, 1, 2 and 4 but not 0x08, so the
        // next case gives false.
        assertEquals(SystemFeatures(true), parseSystemFeatures(listOf(reply(37, 0, 0, 0, 0x08))))
        assertEquals(SystemFeatures(false), parseSystemFeatures(listOf(reply(37, 0, 0, 0, 0x17))))
        assertNull(parseSystemFeatures(listOf(reply(37, 0))))
    }

    @Test fun favoriteAndFootWarming() {
        assertEquals(45, parseFavoriteSleepNumber(listOf(reply(20, 45))))
        // 0 and 101 are refused while 45 passes.
        assertNull(parseFavoriteSleepNumber(listOf(reply(20, 0))))
        assertNull(parseFavoriteSleepNumber(listOf(reply(20, 101))))
        assertEquals(31 to 60, parseFootWarming(listOf(reply(42, 31, 60))))
        assertNull(parseFootWarming(listOf(reply(41, 31, 60))))
        // 300 minutes is 0x012C, written low byte first as 44 and 1.
        assertArrayEquals(byteArrayOf(72, 44, 1), Mcr.payloadOf(Mcr.setFootWarming(0x1234, 0, 72, 300)))
    }
}
