/*
 * Immutable account and bed snapshot; every field defaults, so CloudInfo() reads as signed out.
 */
package com.telvelin.sleepnumber

data class CloudInfo(
    val signedIn: Boolean = false,
    val email: String = "",
    val bedId: String = "",
    val bedName: String = "",
    val model: String = "",
    val generation: String = "",
    val fuzion: Boolean = false,
    val macAddress: String = "",
    val pauseMode: Boolean? = null,
    val statusText: String = "",
)
