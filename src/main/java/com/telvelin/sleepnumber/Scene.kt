package com.telvelin.sleepnumber

/** A named set of optional settings for both sides. */
data class Scene(
    val id: String,
    val name: String,
    val leftSn: Int? = null,
    val rightSn: Int? = null,
    val leftPreset: Int? = null,
    val rightPreset: Int? = null,
    val lightOn: Boolean? = null,
)
