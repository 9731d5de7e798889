package com.telvelin.sleepnumber

import kotlin.math.abs

/**
 * Foot-warmer output level, each encoded as its temperature value:
 * OFF=0, LOW=31, MED=57, HIGH=72.
 */
enum class WarmerLevel(val temp: Int, val label: String) {
    OFF(0, "Off"),
    LOW(31, "Low"),
    MEDIUM(57, "Med"),
    HIGH(72, "High");

    companion object {
        /** From a temperature value — nearest named level. */
        fun fromTemp(temp: Int): WarmerLevel =
            entries.minBy { abs(it.temp - temp) }

        /** From a level name or a number. Numbers resolve by nearest level;
         *  anything else resolves as temperature 0, i.e. OFF. */
        fun fromName(raw: String): WarmerLevel {
            // A name match is checked before parsing a number, so "high" gives HIGH and "72" gives
            // HIGH too.
            val named = entries.firstOrNull { it.name.equals(raw.trim(), ignoreCase = true) }
            if (named != null) return named
            // Text that is neither a name nor an integer becomes 0, which is OFF.
            val n = raw.trim().toIntOrNull() ?: 0
            return fromTemp(n)
        }
    }
}
