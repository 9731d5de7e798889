package com.telvelin.sleepnumber.ble

/**
 * Returns the first qualifying frame. Later frames in the list are ignored.
 */
fun parsePumpStatus(chunks: List<ByteArray>): PumpStatus? {
    // Frames are self-delimiting by the length nibble (byte 11 low ≥ 5);
    // may arrive 1 or 2 chunks deep.
    for (c in chunks) {
        // 17 bytes covers indices up to 16, the right-side pumping flag.
        if (!Mcr.looksLikeFrame(c) || c.size < 17) continue
        // At least 5 payload bytes are needed for the flags, both sleep numbers, and both pumping
        // flags.
        if (Mcr.functionOf(c) != Mcr.FUNC_READ || (c[11].toInt() and 0x0F) < 5) continue
        // Payload: [flags][left_sn][right_sn][left_on][right_on].
        return PumpStatus(
            leftSleepNumber = c[13].toInt() and 0xFF,
            rightSleepNumber = c[14].toInt() and 0xFF,
            leftPumping = c[15] != 0.toByte(),
            rightPumping = c[16] != 0.toByte(),
        )
    }
    return null
}

fun parseOutletStatus(chunks: List<ByteArray>): OutletStatus? {
    for (c in chunks) {
        if (!Mcr.looksLikeFrame(c) || c.size < 13) continue
        if (Mcr.functionOf(c) != Mcr.FUNC_OUTLET_READ) continue
        val len = c[11].toInt() and 0x0F
        // Brightness defaults to 0 when only the on byte was sent.
        if (len >= 1) return OutletStatus(on = c[12] != 0.toByte(),
            brightness = if (c.size > 13 && len >= 2) c[13].toInt() and 0xFF else 0)
    }
    return null
}

fun parseFoundationStatus(chunks: List<ByteArray>): FoundationStatus? {
    // Foundation replies can span chunks, so the payload is assembled rather than read from one
    // frame.
    val p = Mcr.assemblePayload(chunks, Mcr.FUNC_FOUNDATION_STATUS) ?: return null
    // Fewer than 5 bytes cannot hold the flags and the three positions.
    if (p.size < 5) return null
    // p[0]=flags (bit 0 = motion), p[1]=head %, p[2]=foot %,
    // p[3]=articulation angle, p[14]=lockout byte (only on long replies).
    return FoundationStatus(
        moving = p[0].toInt() and 0x01 != 0,
        leftHead = p[1].toInt() and 0xFF,
        foot = p[2].toInt() and 0xFF,
    )
}

fun parseSystemFeatures(chunks: List<ByteArray>): SystemFeatures? {
    val p = Mcr.assemblePayload(chunks, Mcr.FUNC_SYSTEM_STATUS) ?: return null
    // Byte 3 holds the feature bits, so shorter payloads are rejected.
    if (p.size < 4) return null
    // Byte 3 bits: 0x01 zero G, 0x02 lights, 0x04 temperature sensor, 0x08 foot warming,
    // 0x10 outlet reverse; p[1] is auto-reposition and p[2] smart divide.
    val b = p[3].toInt() and 0xFF
    return SystemFeatures(hasFootWarming = b and 0x08 != 0)
}

fun parseFavoriteSleepNumber(chunks: List<ByteArray>): Int? {
    for (c in chunks) {
        if (!Mcr.looksLikeFrame(c) || c.size < 13) continue
        if (Mcr.functionOf(c) != Mcr.FUNC_GET_FAVORITE_SN) continue
        val v = c[12].toInt() and 0xFF
        // Anything outside 5..100, the settable range, is treated as no answer.
        return if (v in 5..100) v else null
    }
    return null
}

/** Foot warming state: (temp, minutes) or null if no usable reply.
 *  Uses the assembled payload ([temp][minutes]); if no frame could be
 *  assembled, falls back to bytes 12 and 13 of the first matching frame. */
fun parseFootWarming(chunks: List<ByteArray>): Pair<Int, Int>? {
    val p = Mcr.assemblePayload(chunks, Mcr.FUNC_GET_FOOT_WARMING)
    // A null result means no chunk started a matching frame. The loop below then finds nothing
    // either, so it returns null.
    if (p == null) {
        for (c in chunks) {
            if (!Mcr.looksLikeFrame(c)) continue
            if (Mcr.functionOf(c) != Mcr.FUNC_GET_FOOT_WARMING || c.size < 13) continue
            return (c[12].toInt() and 0xFF) to (if (c.size > 13) c[13].toInt() and 0xFF else 0)
        }
        return null
    }
    // An empty payload occurs when the matching frame ended at byte 12.
    if (p.isEmpty()) return null
    val temp = p[0].toInt() and 0xFF
    // Minutes default to 0 when only the temperature byte arrived.
    val min = if (p.size > 1) p[1].toInt() and 0xFF else 0
    return temp to min
}
