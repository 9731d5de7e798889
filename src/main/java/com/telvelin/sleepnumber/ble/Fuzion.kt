package com.telvelin.sleepnumber.ble

import java.util.UUID
import java.util.zip.CRC32

/**
 * Fuzion BLE protocol helpers: GATT UUIDs, advertised-name matching, ASCII command building,
 * framing and decoding of characteristic values. Pure Kotlin, no Android dependency.
 */
object Fuzion {

    /** Frame magic "fUzIoN" at the start of a framed characteristic value. */
    const val MAGIC = "fUzIoN"

    // ── GATT ───────────────────────────────────────────────────────────────────
    /** Primary service. */
    val SERVICE: UUID = UUID.fromString("09d23fae-90e6-44c2-95b6-0b3d0f1abf25")

    /** The command/notify pipe: a command key is written here and the reply arrives as a notification. */
    val PIPE: UUID = UUID.fromString("421e00f3-ae76-4c49-ab6e-39e4df4a5333")

    /** The 6 write-candidate characteristics. */
    val WRITEABLE: List<UUID> = listOf(
        "421e00f3-ae76-4c49-ab6e-39e4df4a5333", // command/notify pipe
        "015c6ec6-23c1-4614-b451-65465b06fbb7",
        "0ec9a5a3-8ac3-4582-92f3-1666421f323d",
        "b141a892-3815-4206-8116-bb052ff5ab82",
        "c1db6a7b-870c-47f1-9746-758c32aaac77",
        "e8d06e2a-c987-48f8-93a8-4d18d56b4337",
    ).map(UUID::fromString)

    /** The 5 notify characteristics. */
    val NOTIFY: List<UUID> = listOf(
        "421e00f3-ae76-4c49-ab6e-39e4df4a5333",
        "015c6ec6-23c1-4614-b451-65465b06fbb7",
        "0ec9a5a3-8ac3-4582-92f3-1666421f323d",
        "b141a892-3815-4206-8116-bb052ff5ab82",
        "c1db6a7b-870c-47f1-9746-758c32aaac77",
    ).map(UUID::fromString)

    // ── Discovery ──────────────────────────────────────────────────────────────

    /**
     * Does this advertised name look like a SmartBed?
     * A bare MAC-shaped name is also accepted, regardless of vendor prefix.
     */
    fun looksLikeSmartBed(name: String): Boolean {
        // Matching is case-insensitive, and "ile" matches any name containing those letters.
        val n = name.lowercase()
        if (n.startsWith("smart bed") || n.contains("sleep") || n.contains("bam") ||
            n.contains("select comfort") || n.contains("ile")) return true
        // Permissive MAC-shaped fallback, any OUI.
        return Regex("^[0-9a-f]{2}([:-][0-9a-f]{2}){5}$").matches(n)
    }

    // ── Commands: ASCII keys ───────────────────────────────────────────────────

    /**
     * The ASCII command body is: the key, then (if args) a space and the args joined by spaces.
     * e.g. command("DEC") -> "DEC"; command("FBo", listOf("1","0")) -> "FBo 1 0".
     */
    fun command(key: String, args: List<String> = emptyList()): String =
        if (args.isEmpty()) key else key + " " + args.joinToString(" ")

    /**
     * The framed form of a payload: "fUzIoN" magic, u16 little-endian body length, the ASCII body,
     * then the CRC32 of the body, little-endian.
     */
    fun blob(payload: String): ByteArray {
        val body = payload.toByteArray(Charsets.US_ASCII)
        // The CRC covers only the body, not the magic or length bytes.
        val crc = CRC32().apply { update(body) }.value
        // Layout is 8 header bytes, the body, then 4 CRC bytes, so a 3-byte body like "DEC" yields
        // 15 bytes.
        return ByteArray(8 + body.size + 4).also { b ->
            MAGIC.toByteArray(Charsets.US_ASCII).copyInto(b, 0)
            b[6] = (body.size and 0xFF).toByte()
            // The length is written as u16, so a body over 65535 bytes has its length silently
            // truncated.
            b[7] = (body.size shr 8 and 0xFF).toByte()   // u16 LE
            body.copyInto(b, 8)
            b[8 + body.size] = (crc and 0xFF).toByte()   // CRC32 LE
            b[9 + body.size] = (crc shr 8 and 0xFF).toByte()
            b[10 + body.size] = (crc shr 16 and 0xFF).toByte()
            b[11 + body.size] = (crc shr 24 and 0xFF).toByte()
        }
    }

    /** The bare ASCII body, no framing. */
    fun ascii(payload: String): ByteArray = payload.toByteArray(Charsets.US_ASCII)

    // ── Receive ────────────────────────────────────────────────────────────────

    /**
     * Decodes a notify value: if it carries the fUzIoN header, returns the body of the declared
     * length (clamped to the available bytes); otherwise returns the printable characters, or a
     * hex dump when nothing printable remains.
     */
    fun decode(data: ByteArray): String {
        val asText = String(data, Charsets.US_ASCII)
        // The header is 8 bytes (6 magic, 2 length), so a framed value needs at least one body
        // byte past it; an 8-byte value falls through to the printable path.
        if (asText.startsWith(MAGIC) && data.size > 8) {
            // Bytes are masked before shifting because Kotlin bytes are signed; e.g. 0x2C, 0x01
            // gives 300.
            val len = (data[6].toInt() and 0xFF) or ((data[7].toInt() and 0xFF) shl 8)
            val start = 8
            // Clamping keeps a declared length larger than the received bytes from overrunning;
            // any trailing CRC is also kept in the body when the length exceeds the text.
            val end = (start + len).coerceAtMost(data.size)
            if (end > start) {
                return String(data.copyOfRange(start, end), Charsets.US_ASCII)
            }
        }
        // Keep LF/CR for multi-line text, drop other non-printable bytes.
        val printable = asText.filter { it in ' '..'~' || it == '\n' || it == '\r' }
        // A value with no printable content would otherwise decode to an empty or whitespace
        // string, so it is shown as hex instead.
        return if (printable.isBlank()) Mcr.hex(data) else printable
    }
}
