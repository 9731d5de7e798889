/*
 * Builds the app's fixed dark Material 3 theme from a palette of named colors. SleepNumberTheme
 * passes the single Scheme to MaterialTheme; the side accents are public but sit outside the
 * scheme.
 */
package com.telvelin.sleepnumber

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// A near-black backdrop with warm accents.
val Ink = Color(0xFF0B0C10)
val InkRaised = Color(0xFF14161C)
val InkCard = Color(0xFF1A1D25)
val Line = Color(0xFF2A2E38)
val Cream = Color(0xFFF3E7D3)
val CreamDim = Color(0xFFB7AE9E)
val Amber = Color(0xFFE0B06A)   // primary
val AmberDim = Color(0xFF8A6B38)
val Sage = Color(0xFF9AD0B0)
val Danger = Color(0xFFE07A7A)

// Per-side accent colors.
val LeftAccent = Color(0xFF8FB4E8)
val RightAccent = Color(0xFFE2A8C6)

/**
 * Built once and shared by every SleepNumberTheme call; slots not set here keep darkColorScheme
 * defaults.
 */
private val Scheme = darkColorScheme(
    primary = Amber,
    onPrimary = Color(0xFF1A1206),
    secondary = Sage,
    background = Ink,
    onBackground = Cream,
    surface = InkRaised,
    onSurface = Cream,
    surfaceVariant = InkCard,
    onSurfaceVariant = CreamDim,
    error = Danger,
    outline = Line,
)

/**
 * The system light or dark setting is never consulted.
 */
@Composable
fun SleepNumberTheme(content: @Composable () -> Unit) {
    // Dark only.
    MaterialTheme(colorScheme = Scheme, content = content)
}
