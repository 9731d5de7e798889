/*
 * Six base presets, each pairing a one-byte code with a label, hint and key.
 */
package com.telvelin.sleepnumber

/**
 * Foundation preset values with their display label, hint and bamkey.
 */
enum class FoundationPreset(val code: Int, val label: String, val hint: String, val bamkey: String) {
    /**
     * Codes rise from 0x01 to 0x06 in declaration order, so each code equals its ordinal plus one.
     */
    FAVORITE(0x01, "Favorite", "Saved base position", "favorite"),
    READ(0x02, "Read", "Sit up to read", "read"),
    WATCH_TV(0x03, "Watch TV", "Recline for TV", "watch_tv"),
    FLAT(0x04, "Flat", "This side's head + shared feet", "flat"),
    ZERO_G(0x05, "Zero G", "Whole bed float", "zero_g"),
    SNORE(0x06, "Snore", "This side's head only", "snore"),
}
