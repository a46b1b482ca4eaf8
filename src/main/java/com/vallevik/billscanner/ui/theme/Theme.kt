/*
 * Builds the app's Compose theme by resolving a ThemeMode against the device night setting.
 * BillScannerTheme uses that result to pick a Material colour scheme: the wallpaper-based dynamic
 * scheme on Android 12+, or the navy palettes on older versions. It also picks a matching
 * AppColors set. That set is published through LocalAppColors and read back through appColors, so
 * only content inside BillScannerTheme sees the set for the chosen mode. The typography in Scale
 * is the same in every mode.
 */
package com.vallevik.billscanner.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp

// Fallback (pre-Android-12) navy scheme. On Android 12+ we pick up wallpaper-based
// Material You colours instead.
val NavyDark = darkColorScheme(
    primary = Color(0xFF9DBBFF),
    onPrimary = Color(0xFF0A1A3D),
    primaryContainer = Color(0xFF1B2B55),
    onPrimaryContainer = Color(0xFFDCE6FF),
    inversePrimary = Color(0xFF1F55E0),
    secondary = Color(0xFF8FB0FF),
    onSecondary = Color(0xFF0A1A3D),
    secondaryContainer = Color(0xFF1B2740),
    onSecondaryContainer = Color(0xFFE2E8F5),
    tertiary = Color(0xFFF5B544),
    onTertiary = Color(0xFF3A2A10),
    tertiaryContainer = Color(0xFF3A2A10),
    onTertiaryContainer = Color(0xFFF5B544),
    background = Color(0xFF0A1120),
    onBackground = Color(0xFFEEF2F9),
    surface = Color(0xFF0A1120),
    onSurface = Color(0xFFEEF2F9),
    surfaceVariant = Color(0xFF1A2438),
    onSurfaceVariant = Color(0xFF9AA7BD),
    surfaceTint = Color(0xFF9DBBFF),
    inverseSurface = Color(0xFFE2E8F5),
    inverseOnSurface = Color(0xFF0A1120),
    error = Color(0xFFFF8A8A),
    onError = Color(0xFF4A1F28),
    errorContainer = Color(0xFF4A1F28),
    onErrorContainer = Color(0xFFFFB3B3),
    outline = Color(0xFF6B7A94),
    outlineVariant = Color(0xFF1F2B42),
    scrim = Color(0xFF000000),
    surfaceBright = Color(0xFF1C2942),
    surfaceContainer = Color(0xFF111A2C),
    surfaceContainerHigh = Color(0xFF162136),
    surfaceContainerHighest = Color(0xFF1C2942),
    surfaceContainerLow = Color(0xFF0E1626),
    surfaceContainerLowest = Color(0xFF070C18),
    surfaceDim = Color(0xFF070C18),
)

/**
 * Light counterpart of NavyDark, reached only when the resolved mode is light and the API level is
 * below 31.
 */
val NavyLight = lightColorScheme(
    primary = Color(0xFF1F55E0),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFDCE6FF),
    onPrimaryContainer = Color(0xFF0A1A3D),
    inversePrimary = Color(0xFF9DBBFF),
    secondary = Color(0xFF3D5A99),
    onSecondary = Color(0xFFFFFFFF),
    secondaryContainer = Color(0xFFDDE5F5),
    onSecondaryContainer = Color(0xFF0F1E3D),
    tertiary = Color(0xFF805300),
    onTertiary = Color(0xFFFFFFFF),
    tertiaryContainer = Color(0xFFFFDFA6),
    onTertiaryContainer = Color(0xFF3A2A10),
    background = Color(0xFFF7F9FC),
    onBackground = Color(0xFF111827),
    surface = Color(0xFFF7F9FC),
    onSurface = Color(0xFF111827),
    surfaceVariant = Color(0xFFE3E8F2),
    onSurfaceVariant = Color(0xFF4A566B),
    surfaceTint = Color(0xFF1F55E0),
    inverseSurface = Color(0xFF1A2438),
    inverseOnSurface = Color(0xFFE8EDF6),
    error = Color(0xFFB3261E),
    onError = Color(0xFFFFFFFF),
    errorContainer = Color(0xFFFCE4E4),
    onErrorContainer = Color(0xFF5C1010),
    outline = Color(0xFF75829A),
    outlineVariant = Color(0xFFD3DAE6),
    scrim = Color(0xFF000000),
    surfaceBright = Color(0xFFFFFFFF),
    surfaceContainer = Color(0xFFECF0F6),
    surfaceContainerHigh = Color(0xFFE7EBF3),
    surfaceContainerHighest = Color(0xFFE2E7F0),
    surfaceContainerLow = Color(0xFFF1F4F9),
    surfaceContainerLowest = Color(0xFFFFFFFF),
    surfaceDim = Color(0xFFDCE1EA),
)

// App-specific colours per mode: six tones, three single colours and the
// per-category colours keyed by category name.
val DarkAppColors = AppColors(
    Tone(Color(0xFF3A2A10), Color(0xFFF5B544)),
    Tone(Color(0xFF12382A), Color(0xFF6EE7B7)),
    Tone(Color(0xFF1B2B4D), Color(0xFF9DBBFF)),
    Tone(Color(0xFF4A1F28), Color(0xFFFF8A8A)),
    Tone(Color(0xFF2E2463), Color(0xFFC4B5FD)),
    Tone(Color(0xFF2A3448), Color(0xFFC4CDDD)),
    Color(0xFF7A2E3A),
    Color(0xFFF5B544),
    Color(0xFFF5B544),
    mapOf(
        "CONSTRUCTION" to CategoryColors(
            Color(0xFFF4A79D), Color(0xFF3B1A14), Color(0xFF2B3A5C), Color(0xFFC9D6F2)),
        "SUPPLIES" to CategoryColors(
            Color(0xFF7BE8C0), Color(0xFF0B3B2A), Color(0xFF15423A), Color(0xFF8FEACB)),
        "PAINTS" to CategoryColors(
            Color(0xFFC9A6F7), Color(0xFF2E1657), Color(0xFF2F2A6B), Color(0xFFC9C2FF)),
        "HARDWARE" to CategoryColors(
            Color(0xFF8DC2F8), Color(0xFF0E2F52), Color(0xFF1D3A66), Color(0xFFB5D4FB)),
        "GROCERIES" to CategoryColors(
            Color(0xFFF7A6C6), Color(0xFF4A1230), Color(0xFF4A2540), Color(0xFFF5B8D2)),
        "FUEL" to CategoryColors(
            Color(0xFFF7C873), Color(0xFF4A3000), Color(0xFF4A3712), Color(0xFFF7D38E)),
        "MEALS" to CategoryColors(
            Color(0xFFF9B27A), Color(0xFF4A2408), Color(0xFF4A2C17), Color(0xFFF9C49B)),
        "TRANSPORT" to CategoryColors(
            Color(0xFF7FD9E8), Color(0xFF06363F), Color(0xFF123F47), Color(0xFFA5E6F0)),
        "OTHER" to CategoryColors(
            Color(0xFFB6C0D2), Color(0xFF1E2636), Color(0xFF2A3448), Color(0xFFC4CDDD)),
    ),
)

/**
 * Used whenever the resolved mode is light, on any API level. It has the same nine category keys
 * as DarkAppColors. In each category entry the first two colours match the dark set, and only the
 * last two differ.
 */
val LightAppColors = AppColors(
    Tone(Color(0xFFFFE6B8), Color(0xFF7A4A00)),
    Tone(Color(0xFFD2F4E4), Color(0xFF0B6B45)),
    Tone(Color(0xFFDDE6FF), Color(0xFF1F4FBF)),
    Tone(Color(0xFFFCE1E1), Color(0xFFA8201A)),
    Tone(Color(0xFFEAE3FF), Color(0xFF5634B8)),
    Tone(Color(0xFFE3E8F0), Color(0xFF3F4A5C)),
    Color(0xFFE09A9A),
    Color(0xFF7A4A00),
    Color(0xFFB07400),
    mapOf(
        "CONSTRUCTION" to CategoryColors(
            Color(0xFFF4A79D), Color(0xFF3B1A14), Color(0xFFFBDCD8), Color(0xFF3B1A14)),
        "SUPPLIES" to CategoryColors(
            Color(0xFF7BE8C0), Color(0xFF0B3B2A), Color(0xFFCAF6E6), Color(0xFF0B3B2A)),
        "PAINTS" to CategoryColors(
            Color(0xFFC9A6F7), Color(0xFF2E1657), Color(0xFFE9DBFC), Color(0xFF2E1657)),
        "HARDWARE" to CategoryColors(
            Color(0xFF8DC2F8), Color(0xFF0E2F52), Color(0xFFD1E7FC), Color(0xFF0E2F52)),
        "GROCERIES" to CategoryColors(
            Color(0xFFF7A6C6), Color(0xFF4A1230), Color(0xFFFCDBE8), Color(0xFF4A1230)),
        "FUEL" to CategoryColors(
            Color(0xFFF7C873), Color(0xFF4A3000), Color(0xFFFCE9C7), Color(0xFF4A3000)),
        "MEALS" to CategoryColors(
            Color(0xFFF9B27A), Color(0xFF4A2408), Color(0xFFFDE0CA), Color(0xFF4A2408)),
        "TRANSPORT" to CategoryColors(
            Color(0xFF7FD9E8), Color(0xFF06363F), Color(0xFFCCF0F6), Color(0xFF06363F)),
        "OTHER" to CategoryColors(
            Color(0xFFB6C0D2), Color(0xFF1E2636), Color(0xFFE2E6ED), Color(0xFF1E2636)),
    ),
)

/**
 * Falls back to DarkAppColors when no provider is above the caller, as for content outside
 * BillScannerTheme. Being static, a new provided value recomposes the whole provided subtree
 * rather than tracking individual readers.
 */
val LocalAppColors = staticCompositionLocalOf { DarkAppColors }

/**
 * Composable getter, so it can only be read during composition. It returns whatever set the
 * nearest BillScannerTheme provided.
 */
val appColors: AppColors
    @Composable get() = LocalAppColors.current

// Display, headline and title-large all share one 20sp title style;
// bodyLarge falls back to bodyMedium.
private val Scale = Typography().let { base ->
    val title = base.titleLarge.copy(
        fontSize = 20.sp,
        letterSpacing = 0.sp,
        lineHeight = 26.sp,
    )
    // Only size, letter spacing and line height are overridden from titleLarge, so the weight and
    // font family stay as Material's. Label styles, titleMedium/titleSmall and
    // bodyMedium/bodySmall remain at their defaults.
    base.copy(
        displayLarge = title,
        displayMedium = title,
        displaySmall = title,
        headlineLarge = title,
        headlineMedium = title,
        headlineSmall = title,
        titleLarge = title,
        bodyLarge = base.bodyMedium,
    )
}

/**
 * Only SYSTEM consults systemDark. For example, DARK with systemDark = false still gives true. The
 * when is exhaustive over the enum, so a new ThemeMode constant fails to compile until it is
 * handled here.
 */
fun ThemeMode.isDark(systemDark: Boolean): Boolean = when (this) {
    ThemeMode.SYSTEM -> systemDark
    ThemeMode.LIGHT -> false
    ThemeMode.DARK -> true
}

/**
 * Wraps content in MaterialTheme plus the app colour local. Calling it with no mode follows the
 * device setting.
 */
@Composable
fun BillScannerTheme(
    mode: ThemeMode = ThemeMode.SYSTEM,
    content: @Composable () -> Unit,
) {
    // isSystemInDarkTheme is read on every composition, so a system night-mode change recomposes
    // the theme when the mode is SYSTEM. LIGHT and DARK ignore that value.
    val dark = mode.isDark(isSystemInDarkTheme())
    // The SDK check comes first, so on API 31 and above the navy schemes are never chosen. There,
    // dark only selects the dynamic dark or light variant.
    val colorScheme = when {
        // Android 12+ uses the wallpaper-based dynamic scheme; older versions
        // fall back to the navy palettes.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (dark) dynamicDarkColorScheme(LocalContext.current)
            else dynamicLightColorScheme(LocalContext.current)
        // Reached only below API 31.
        dark -> NavyDark
        else -> NavyLight
    }
    // This choice depends on dark alone, not on the API level. On Android 12+ the fixed app
    // colours are therefore paired with the wallpaper-derived Material scheme. This local val
    // shadows the top-level appColors property inside this function.
    val appColors = if (dark) DarkAppColors else LightAppColors
    // The provider wraps MaterialTheme, so content can read both MaterialTheme.colorScheme and
    // appColors.
    CompositionLocalProvider(LocalAppColors provides appColors) {
        MaterialTheme(colorScheme = colorScheme, typography = Scale, content = content)
    }
}
