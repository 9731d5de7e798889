/*
 * Persists the bed MAC, side names, cloud credentials, the keep-connection flag and the last
 * comfort number per side. It prefers an encrypted preferences file, with keys and values
 * encrypted under an AES-256-GCM master key, and falls back to a plain private file if creating it
 * throws. The two files have different names, so after a fallback the encrypted values are not
 * read and every getter returns its default. Each property reads with a default and writes with
 * apply, which commits asynchronously.
 */
package com.telvelin.sleepnumber

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class Prefs(context: Context) {
    /**
     * runCatching catches any exception from building the master key or opening the encrypted
     * file.
     */
    private val prefs: SharedPreferences = runCatching {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "sleep_number_secure",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }.getOrElse {
        // If encrypted prefs can't be created, fall back to a regular prefs file.
        context.getSharedPreferences("sleep_number", Context.MODE_PRIVATE)
    }

    var bedMac: String
        get() = prefs.getString(KEY_MAC, "") ?: ""
        set(value) = prefs.edit().putString(KEY_MAC, value).apply()

    /**
     * Blank values are replaced with "Left" on both write and read, so this never returns blank;
     * setting "  " stores "Left".
     */
    var leftName: String
        get() = prefs.getString(KEY_LEFT, "Left")?.takeIf { it.isNotBlank() } ?: "Left"
        set(value) = prefs.edit().putString(KEY_LEFT, value.ifBlank { "Left" }).apply()

    var rightName: String
        get() = prefs.getString(KEY_RIGHT, "Right")?.takeIf { it.isNotBlank() } ?: "Right"
        set(value) = prefs.edit().putString(KEY_RIGHT, value.ifBlank { "Right" }).apply()

    var cloudEmail: String
        get() = prefs.getString(KEY_EMAIL, "") ?: ""
        set(value) = prefs.edit().putString(KEY_EMAIL, value.trim()).apply()

    var cloudPassword: String
        get() = prefs.getString(KEY_PASSWORD, "") ?: ""
        set(value) = prefs.edit().putString(KEY_PASSWORD, value).apply()

    /**
     * Defaults to true when never set.
     */
    var keepConnection: Boolean
        get() = prefs.getBoolean(KEY_KEEP, true)
        set(value) = prefs.edit().putBoolean(KEY_KEEP, value).apply()

    // Last stored comfort number per side. Default 35.
    var lastLeftSn: Int
        get() = prefs.getInt(KEY_LSN, 35)
        set(value) = prefs.edit().putInt(KEY_LSN, value).apply()

    /**
     * Uses the same default of 35 as the left side.
     */
    var lastRightSn: Int
        get() = prefs.getInt(KEY_RSN, 35)
        set(value) = prefs.edit().putInt(KEY_RSN, value).apply()

    /**
     * These strings are the stored keys; renaming one leaves any previously saved value unread.
     */
    private companion object {
        const val KEY_MAC = "bed_mac"
        const val KEY_LEFT = "left_name"
        const val KEY_RIGHT = "right_name"
        const val KEY_EMAIL = "cloud_email"
        const val KEY_PASSWORD = "cloud_password"
        const val KEY_KEEP = "keep_connection"
        const val KEY_LSN = "last_left_sn"
        const val KEY_RSN = "last_right_sn"
    }
}
