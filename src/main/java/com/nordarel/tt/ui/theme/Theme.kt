/*
 * Supplies the app-wide Material 3 theme. TtTheme picks a color scheme and wraps its content in
 * MaterialTheme together with the shared shapes and Typography. The colors come from the device
 * wallpaper only when dynamic color is requested on Android 12 or newer. Otherwise one of two
 * fixed schemes built from the palette constants is used.
 */
package com.nordarel.tt.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Corner radii rise from 10dp to 28dp across the five size slots, and components read them through
 * MaterialTheme.shapes.
 */
private val CodexShapes = Shapes(
    extraSmall = RoundedCornerShape(10.dp),
    small = RoundedCornerShape(14.dp),
    medium = RoundedCornerShape(18.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(28.dp)
)

/**
 * Roles not passed here keep darkColorScheme's defaults; for example, no error colors are set in
 * either scheme.
 */
private val DarkColorScheme = darkColorScheme(
    primary = CodexAccentLight,
    onPrimary = Color(0xFF182B23),
    primaryContainer = CodexAccentContainerDark,
    onPrimaryContainer = Color(0xFFD7E7DE),
    inversePrimary = CodexAccent,
    secondary = NeutralSecondaryLight,
    onSecondary = Color(0xFF2C312E),
    secondaryContainer = NeutralSecondaryContainerDark,
    onSecondaryContainer = Color(0xFFE0E4E1),
    tertiary = NeutralTertiaryLight,
    onTertiary = Color(0xFF302F2B),
    tertiaryContainer = NeutralTertiaryContainerDark,
    onTertiaryContainer = Color(0xFFE7E3DC),
    background = CodexNight,
    onBackground = CodexNightInk,
    surface = CodexNightSurface,
    onSurface = CodexNightInk,
    surfaceVariant = CodexNightSurfaceVariant,
    onSurfaceVariant = CodexNightMutedInk,
    surfaceTint = CodexAccent,
    inverseSurface = Color(0xFFE1E8E3),
    inverseOnSurface = Color(0xFF29302D),
    outline = CodexNightOutline,
    outlineVariant = Color(0xFF414A46),
    surfaceBright = Color(0xFF343C38),
    surfaceDim = Color(0xFF0E1512),
    surfaceContainer = Color(0xFF1B221F),
    surfaceContainerHigh = Color(0xFF252C29),
    surfaceContainerHighest = Color(0xFF303734),
    surfaceContainerLow = Color(0xFF171E1B),
    surfaceContainerLowest = Color(0xFF0B110F)
)

/**
 * Sets the same roles as DarkColorScheme, so a component styled by role changes consistently
 * between modes. surfaceTint is CodexAccent in both schemes.
 */
private val LightColorScheme = lightColorScheme(
    primary = CodexAccent,
    onPrimary = Color.White,
    primaryContainer = CodexAccentContainer,
    onPrimaryContainer = Color(0xFF1F2C26),
    inversePrimary = CodexAccentLight,
    secondary = NeutralSecondary,
    onSecondary = Color.White,
    secondaryContainer = NeutralSecondaryContainer,
    onSecondaryContainer = Color(0xFF292D2B),
    tertiary = NeutralTertiary,
    onTertiary = Color.White,
    tertiaryContainer = NeutralTertiaryContainer,
    onTertiaryContainer = Color(0xFF302F2B),
    background = CodexBackground,
    onBackground = CodexInk,
    surface = CodexSurface,
    onSurface = CodexInk,
    surfaceVariant = CodexSurfaceVariant,
    onSurfaceVariant = CodexMutedInk,
    surfaceTint = CodexAccent,
    inverseSurface = Color(0xFF303633),
    inverseOnSurface = Color(0xFFF1F4F1),
    outline = CodexOutline,
    outlineVariant = Color(0xFFC5C9C5),
    surfaceBright = Color(0xFFFFFCF6),
    surfaceDim = Color(0xFFDEDCD6),
    surfaceContainer = Color(0xFFEDEBE5),
    surfaceContainerHigh = Color(0xFFE7E5DF),
    surfaceContainerHighest = Color(0xFFE1DFD9),
    surfaceContainerLow = Color(0xFFF2F0EA),
    surfaceContainerLowest = Color(0xFFFFFFFF)
)

/**
 * Wrap content in this once near the root. darkTheme follows the system setting read during
 * composition, and dynamicColor stays off unless a caller passes true.
 */
@Composable
fun TtTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Dynamic schemes need API 31 (S). On older devices this branch is skipped even when
        // dynamicColor is true. For example, dynamicColor = true, SDK 30 and darkTheme = true
        // falls through to DarkColorScheme.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    // Only the colors depend on the branch taken; shapes and Typography are the same in every
    // mode.
    MaterialTheme(
        colorScheme = colorScheme,
        shapes = CodexShapes,
        typography = Typography,
        content = content
    )
}
