/*
 * Holds the fixed palette that Theme.kt builds its two Material color schemes from. Light-scheme
 * roles mostly take the plain names, and dark-scheme roles take the Night, Light and ContainerDark
 * ones. Every value carries alpha FF in its 0xAARRGGBB literal, so all of them are opaque.
 */
package com.nordarel.tt.ui.theme

import androidx.compose.ui.graphics.Color

val CodexAccent = Color(0xFF3F5B4F)

/**
 * Serves as primary in the dark scheme and as inversePrimary in the light one, the mirror of how
 * CodexAccent is used.
 */
val CodexAccentLight = Color(0xFFAABCB3)
val CodexAccentContainer = Color(0xFFE2E8E4)
val CodexAccentContainerDark = Color(0xFF30443B)

val NeutralSecondary = Color(0xFF656A67)
val NeutralSecondaryLight = Color(0xFFC2C6C3)
val NeutralSecondaryContainer = Color(0xFFE9EAE8)
val NeutralSecondaryContainerDark = Color(0xFF424744)

val NeutralTertiary = Color(0xFF6B6963)
val NeutralTertiaryLight = Color(0xFFC8C5BE)
val NeutralTertiaryContainer = Color(0xFFECEAE5)
val NeutralTertiaryContainerDark = Color(0xFF484640)

val CodexBackground = Color(0xFFF7F7F5)
val CodexSurface = Color(0xFFFCFCFA)
val CodexSurfaceVariant = Color(0xFFECEDEA)

val CodexInk = Color(0xFF242724)
val CodexMutedInk = Color(0xFF5C615E)
val CodexOutline = Color(0xFF797E7B)

val CodexNight = Color(0xFF141715)
val CodexNightSurface = Color(0xFF1A1D1B)
val CodexNightSurfaceVariant = Color(0xFF292D2A)
val CodexNightInk = Color(0xFFE4E8E5)
val CodexNightMutedInk = Color(0xFFBEC4C0)
val CodexNightOutline = Color(0xFF8A918D)

val ModelProgressNeutral = Color(0xFF53635C)
