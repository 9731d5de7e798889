package com.telvelin.sleepnumber.ble

import java.util.UUID

/**
 * MCR framing.
 *
 * Frame layout:
 *   [22] [22] [body ...] [crc_hi] [crc_lo]
 * Checksum: 16-bit sum-of-bytes over the body (bytes after the two leading
 * 0x16 sync bytes, before the checksum field): sum += byte; out += sum
 * (so an all-zero body = 0).
 */
object Mcr {
    /**
     * Service and characteristic UUIDs must match what the bed advertises; TX is written to and RX
     * delivers the notifications parsed below.
     */
    val SERVICE = UUID.fromString("ffffd1fd-388d-938b-344a-939d1f6efee0")
    val TX = UUID.fromString("ffffd1fd-388d-938b-344a-939d1f6efee1")
    val RX = UUID.fromString("ffffd1fd-388d-938b-344a-939d1f6efee2")
    /**
     * Standard Client Characteristic Configuration descriptor, written to enable notifications on
     * RX.
     */
    val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    const val SYNC0: Byte = 0x16
    const val SYNC1: Byte = 0x16

    // Function / command ids.
    const val FUNC_INIT = 0
    const val FUNC_FORCE_IDLE = 2
    /**
     * Shares id 18 with FUNC_FOUNDATION_STATUS; the two are told apart by the command mode (pump
     * vs foundation), not by the function id.
     */
    const val FUNC_READ = 18          // 0x12 — pump or foundation read
    const val FUNC_SET = 17           // 0x11 — set position / sleep number
    /**
     * Shares id 20 with FUNC_OUTLET_READ, and 19 below is shared with FUNC_OUTLET, so a reply's
     * function id alone does not say which request it answers.
     */
    const val FUNC_GET_FAVORITE_SN = 20
    const val FUNC_SET_FAVORITE_SN = 19
    const val FUNC_PRESET = 21
    const val FUNC_OUTLET_READ = 20   // 0x14
    const val FUNC_OUTLET = 19        // 0x13
    const val FUNC_SYSTEM_STATUS = 37 // 0x25
    const val FUNC_SET_FOOT_WARMING = 41 // 0x29
    const val FUNC_GET_FOOT_WARMING = 42 // 0x2A
    const val FUNC_FOUNDATION_STATUS = 18

    // Command modes (byte 2).
    const val CMD_PUMP = 2
    /**
     * Used both as body byte 0 and as the status byte for every foundation command.
     */
    const val CMD_FOUNDATION = 0x42   // 66

    // Sides (top nibble of byte 9).
    const val SIDE_LEFT = 0
    const val SIDE_RIGHT = 1
    /**
     * 15 fills the whole side nibble and addresses both sides.
     */
    const val SIDE_BOTH = 15

    // Foundation presets.
    const val PRESET_FAVORITE = 1
    const val PRESET_READ = 2
    const val PRESET_WATCH_TV = 3
    const val PRESET_FLAT = 4
    const val PRESET_ZERO_G = 5
    const val PRESET_SNORE = 6

    // Outlets.
    const val OUTLET_RIGHT_WARMER = 1
    const val OUTLET_LEFT_WARMER = 2
    const val OUTLET_UNDERBED_LIGHT = 3

    /** Bed address: the last two MAC octets as a 16-bit value. */
    fun bedAddressFromMac(mac: String): Int {
        // Accepts both ':' and '-' separators. For example, "AA:BB:CC:DD:12:34" gives 0x1234.
        val parts = mac.uppercase().replace("-", ":").split(":")
        // Throws on malformed octets too, because toInt(16) rejects non-hex text.
        require(parts.size >= 2) { "Invalid MAC: $mac" }
        return (parts[parts.size - 2].toInt(16) shl 8) or parts[parts.size - 1].toInt(16)
    }

    /**
     * Sum of running sums, not a CRC polynomial. For example, body [01 02] gives sum 1 then 3, out
     * 1 then 4, so the checksum is 0x0004. Bytes are read unsigned.
     */
    fun crc(data: ByteArray, offset: Int = 0, length: Int = data.size - offset): Int {
        var sum = 0
        var out = 0
        for (i in offset until offset + length) {
            sum += data[i].toInt() and 0xFF
            out += sum
        }
        // Only the low 16 bits are sent. Overflow above that is discarded, not an error.
        return out and 0xFFFF
    }

    /**
     * Build a framed packet.
     * @param cmd command mode, 2 = pump, 66 = foundation (body byte 0)
     * @param sub sub-address (body bytes 3-4), usually the bed address
     * @param status status byte (body byte 5)
     * @param func function id (body byte 8)
     * @param side side nibble (body byte 9 high nibble)
     * @param payload function payload (length nibble = payload.size)
     * @param target target id (body bytes 1-2)
     * @param echo echo/flags (body bytes 6-7)
     */
    fun build(
        cmd: Int,
        sub: Int,
        status: Int,
        func: Int,
        side: Int,
        payload: ByteArray = ByteArray(0),
        target: Int = 0,
        echo: Int = 0,
    ): ByteArray {
        // Payload length must fit the 4-bit length nibble in body byte 9.
        require(payload.size <= 0xF) { "MCR payload max is 15 bytes" }
        // The header is always 10 bytes, then the payload.
        val body = ByteArray(10 + payload.size)
        var i = 0
        body[i++] = cmd.toByte()
        body[i++] = ((target shr 8) and 0xFF).toByte()
        body[i++] = (target and 0xFF).toByte()
        body[i++] = ((sub shr 8) and 0xFF).toByte()
        body[i++] = (sub and 0xFF).toByte()
        body[i++] = status.toByte()
        body[i++] = ((echo shr 8) and 0xFF).toByte()
        body[i++] = (echo and 0xFF).toByte()
        body[i++] = func.toByte()
        // Low nibble is the payload length and high nibble is the side. A side above 15 is masked,
        // not rejected.
        body[i++] = ((payload.size and 0xF) or ((side and 0xF) shl 4)).toByte()
        payload.copyInto(body, i)

        // CRC covers the body only.
        val c = crc(body)
        // Two sync bytes, the body, and a 2-byte big-endian checksum.
        val frame = ByteArray(2 + body.size + 2)
        frame[0] = SYNC0
        frame[1] = SYNC1
        body.copyInto(frame, 2)
        frame[frame.size - 2] = ((c shr 8) and 0xFF).toByte()
        frame[frame.size - 1] = (c and 0xFF).toByte()
        return frame
    }

    // --- Common commands ----------------------------------------------------

    /** Pump handshake (func 0, mode 2) with an all-zero 8-byte payload.
     *  See [initHandshakeOfficial]. */
    fun initHandshake(): ByteArray = build(CMD_PUMP, 0, 2, FUNC_INIT, 0, ByteArray(8))

    /**
     * Init handshake with a fixed 6-byte prefix followed by the bed address
     * (hi, lo) as payload; target and echo are both set to [bedAddr].
     */
    fun initHandshakeOfficial(bedAddr: Int): ByteArray = build(
        CMD_PUMP, 2, 2, FUNC_INIT, 0,
        byteArrayOf(
            0x4B, 0xA4.toByte(), 0x39, 0x99.toByte(), 0x9D.toByte(), 0xF9.toByte(),
            (bedAddr shr 8).toByte(), bedAddr.toByte(),
        ),
        target = bedAddr, echo = bedAddr,
    )

    /** Read pump status (sleep numbers + "pumping" flags). */
    fun readPump(bedAddr: Int): ByteArray =
        build(CMD_PUMP, bedAddr, 2, FUNC_READ, SIDE_BOTH)

    /** Force pump idle — the "stop everything" command. */
    fun forceIdle(bedAddr: Int): ByteArray =
        build(CMD_PUMP, bedAddr, 2, FUNC_FORCE_IDLE, side = 0)

    /** Set a side's sleep number (5..100). */
    fun setSleepNumber(bedAddr: Int, side: Int, value: Int): ByteArray {
        // Out-of-range values are clamped, not rejected. The value goes in the second payload
        // byte.
        val v = value.coerceIn(5, 100)
        return build(CMD_PUMP, bedAddr, 2, FUNC_SET, side, byteArrayOf(0x00, v.toByte()))
    }

    /**
     * The reply carries the favorite in frame byte 12. See parseFavoriteSleepNumber.
     */
    fun getFavoriteSleepNumber(bedAddr: Int, side: Int): ByteArray =
        build(CMD_PUMP, bedAddr, 2, FUNC_GET_FAVORITE_SN, side)

    /**
     * The byte order is the reverse of setSleepNumber: the value comes first, then 0x00.
     */
    fun setFavoriteSleepNumber(bedAddr: Int, side: Int, value: Int): ByteArray {
        val v = value.coerceIn(5, 100)
        return build(CMD_PUMP, bedAddr, 2, FUNC_SET_FAVORITE_SN, side,
            byteArrayOf(v.toByte(), 0x00))
    }

    /** Read foundation status (motor positions). */
    fun readFoundation(bedAddr: Int): ByteArray =
        build(CMD_FOUNDATION, bedAddr, CMD_FOUNDATION, FUNC_FOUNDATION_STATUS, 0)

    /** Activate a foundation preset. */
    fun activatePreset(bedAddr: Int, side: Int, preset: Int): ByteArray =
        build(CMD_FOUNDATION, bedAddr, CMD_FOUNDATION, FUNC_PRESET, side,
            byteArrayOf(preset.toByte(), 0x00))

    /**
     * Move foundation head/foot (0..100). Pass null to leave an axis unchanged.
     * Default payload is 4 bytes; set [twelveByte] to send the 12-byte form.
     */
    fun setFoundationPosition(bedAddr: Int, side: Int, head: Int? = null, foot: Int? = null,
                              twelveByte: Boolean = false): ByteArray {
        // 0xFFFF marks an axis as "leave unchanged". Given positions are clamped to 0..100.
        fun axis(v: Int?): ByteArray = if (v == null) byteArrayOf(0xFF.toByte(), 0xFF.toByte())
                                        else byteArrayOf(v.coerceIn(0, 100).toByte(), 0x00)
        // The 12-byte form puts head and foot in bytes 0..3 and pads the rest with 0xFF. The short
        // form is exactly those 4 bytes.
        val payload = if (twelveByte) {
            // [head_pos 00 | foot_pos 00] followed by 0xFF filler
            ByteArray(12) { 0xFF.toByte() }.also { p ->
                axis(head).copyInto(p, 0); axis(foot).copyInto(p, 2)
            }
        } else axis(head) + axis(foot)
        return build(CMD_FOUNDATION, bedAddr, CMD_FOUNDATION, FUNC_SET, side, payload)
    }

    /** Read an outlet (see the OUTLET_* constants). */
    fun readOutlet(bedAddr: Int, outlet: Int): ByteArray =
        build(CMD_FOUNDATION, bedAddr, CMD_FOUNDATION, FUNC_OUTLET_READ, outlet)

    /** Set an outlet: enabled, brightness 0..100 (underbed light uses this). */
    fun setOutlet(bedAddr: Int, outlet: Int, on: Boolean, brightness: Int = 0): ByteArray =
        build(CMD_FOUNDATION, bedAddr, CMD_FOUNDATION, FUNC_OUTLET, outlet,
            byteArrayOf(if (on) 1.toByte() else 0.toByte(), brightness.coerceIn(0, 100).toByte(), 0x00))

    fun readSystemStatus(bedAddr: Int): ByteArray =
        build(CMD_FOUNDATION, bedAddr, CMD_FOUNDATION, FUNC_SYSTEM_STATUS, 0)

    /** Set foot-warming temp (0..72) and minutes (1..360, low byte first). */
    fun setFootWarming(bedAddr: Int, side: Int, temp: Int, minutes: Int): ByteArray {
        val m = minutes.coerceIn(1, 360)
        return build(CMD_FOUNDATION, bedAddr, CMD_FOUNDATION, FUNC_SET_FOOT_WARMING, side,
            byteArrayOf(temp.coerceIn(0, 72).toByte(), m.toByte(), (m shr 8).toByte()))
    }

    fun getFootWarming(bedAddr: Int, side: Int): ByteArray =
        build(CMD_FOUNDATION, bedAddr, CMD_FOUNDATION, FUNC_GET_FOOT_WARMING, side)

    /**
     * Lowercase, space-separated, unsigned bytes, for logging.
     */
    fun hex(bytes: ByteArray): String =
        bytes.joinToString(" ") { "%02x".format(it.toInt() and 0xFF) }

    // --- Response framing ----------------------------------------------------

    /** True if a notification chunk looks like (the start of) a framed packet. */
    fun looksLikeFrame(data: ByteArray): Boolean =
        data.size >= 12 && data[0] == SYNC0 && data[1] == SYNC1

    /** Function id (byte 10, high bit masked off). */
    fun functionOf(frame: ByteArray): Int? =
        if (looksLikeFrame(frame) && frame.size >= 11) frame[10].toInt() and 0x7F else null

    /**
     * Extract a frame's payload by declared length (byte 11 low nibble) —
     * never touches the trailing CRC. Payload occupies bytes 12..12+len-1
     * of the frame (byte 10 = function, 11 = side/length), clamped to the
     * bytes actually present.
     */
    fun payloadOf(frame: ByteArray): ByteArray? {
        // The size check is already implied by looksLikeFrame; it is kept for the index reads
        // below.
        if (!looksLikeFrame(frame) || frame.size < 12) return null
        val len = frame[11].toInt() and 0x0F
        // Reserves the 2 checksum bytes. A truncated frame yields a shorter, possibly empty,
        // payload.
        val avail = (frame.size - 12 - 2).coerceAtLeast(0)
        val n = minOf(len, avail)
        return frame.copyOfRange(12, 12 + n)
    }

    /**
     * A reply may be split across several notifications. Find the chunk that
     * starts a frame with the expected function, take everything from byte 12
     * on, then append any follow-on chunks that don't look like a new frame
     * (stopping at the next frame start).
     */
    fun assemblePayload(chunks: List<ByteArray>, expectedFunc: Int): ByteArray? {
        // Stays null until a matching frame start is seen. Chunks before it are ignored.
        var buf: ByteArray? = null
        for (c in chunks) {
            val b = buf
            if (b == null) {
                // Copies everything after byte 12, including any checksum bytes in this chunk; the
                // length nibble is not applied.
                if (looksLikeFrame(c) && functionOf(c) == expectedFunc) buf = c.copyOfRange(12, c.size)
            } else {
                // A new frame start ends the reply, even if it carries a different function.
                if (looksLikeFrame(c)) break
                buf = b + c
            }
        }
        return buf
    }
}
