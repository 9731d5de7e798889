package com.telvelin.sleepnumber

/** One side of the bed: [label] is shown in texts, [api] is the SleepIQ REST "side" value. */
enum class BedSide(val label: String, val api: String) {
    LEFT("Left", "L"),
    RIGHT("Right", "R"),
}
