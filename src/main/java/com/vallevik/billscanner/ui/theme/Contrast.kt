package com.vallevik.billscanner.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.luminance

/** Least contrast for marks that are not text: dots and outlines. */
const val MARK = 3.0

/** Least contrast for anything text is written in. */
const val TEXT = 4.5

/** The WCAG contrast ratio between two colours. */
fun contrast(a: Color, b: Color): Double {
    val la = a.luminance().toDouble()
    val lb = b.luminance().toDouble()
    // Lighter luminance over darker, each plus 0.05, so argument order does not matter and the
    // result runs from 1 to 21; white on black gives 1.05 / 0.05 = 21.
    return (maxOf(la, lb) + 0.05) / (minOf(la, lb) + 0.05)
}

/**
 * Every foreground the theme draws, paired with the background it lands on and the
 * least contrast that pair must reach.
 */
fun contrastPairs(scheme: ColorScheme, app: AppColors): List<ContrastPair> = buildList {
    // Pairs that give no minimum are held to MARK, the looser 3.0 bar.
    fun pair(name: String, fg: Color, bg: Color, min: Double = MARK) {
        add(ContrastPair(name, fg, bg, min))
    }
    fun CategoryColors.mark(name: String) {
        // Icon and label both take TEXT rather than the MARK default.
        pair("$name tile icon", onTile, tile, TEXT)
        pair("$name chip", onChip, chip, TEXT)
    }

    // Solid fills: what sits ON them.
    pair("onPrimary on primary", scheme.onPrimary, scheme.primary, TEXT)
    pair("onPrimaryContainer on primaryContainer", scheme.onPrimaryContainer, scheme.primaryContainer, TEXT)
    pair("onSecondary on secondary", scheme.onSecondary, scheme.secondary, TEXT)
    pair("onSecondaryContainer on secondaryContainer", scheme.onSecondaryContainer, scheme.secondaryContainer, TEXT)
    pair("onTertiary on tertiary", scheme.onTertiary, scheme.tertiary, TEXT)
    pair("onTertiaryContainer on tertiaryContainer", scheme.onTertiaryContainer, scheme.tertiaryContainer, TEXT)
    pair("onError on error", scheme.onError, scheme.error, TEXT)
    pair("onErrorContainer on errorContainer", scheme.onErrorContainer, scheme.errorContainer, TEXT)
    pair("onBackground on background", scheme.onBackground, scheme.background, TEXT)
    pair("inverseOnSurface on inverseSurface", scheme.inverseOnSurface, scheme.inverseSurface, TEXT)
    pair("primary on onPrimary", scheme.primary, scheme.onPrimary, TEXT)

    // Every surface, paired with everything that is written on it.
    for ((name, ground) in listOf(
        "surface" to scheme.surface,
        "surfaceVariant" to scheme.surfaceVariant,
        "surfaceContainerLowest" to scheme.surfaceContainerLowest,
        "surfaceContainerLow" to scheme.surfaceContainerLow,
        "surfaceContainer" to scheme.surfaceContainer,
        "surfaceContainerHigh" to scheme.surfaceContainerHigh,
        "surfaceContainerHighest" to scheme.surfaceContainerHighest,
    )) {
        pair("onSurface on $name", scheme.onSurface, ground, TEXT)
        pair("onSurfaceVariant on $name", scheme.onSurfaceVariant, ground, TEXT)
        pair("primary on $name", scheme.primary, ground, TEXT)
        pair("error on $name", scheme.error, ground, TEXT)
        // The outline is not checked against surfaceVariant itself.
        if (ground != scheme.surfaceVariant) {
            pair("outline on $name", scheme.outline, ground)
        }
        pair("amberText on $name", app.amberText, ground, TEXT)
        pair("amberMark on $name", app.amberMark, ground)
        // Green is a dot, so it gets the mark's bar.
        pair("green dot on $name", app.green.content, ground)
    }

    // The amber wash behind the table.
    val table = app.amberMark.copy(alpha = .22f).compositeOver(scheme.surface)
    pair("amberText on the table's amber wash", app.amberText, table, TEXT)
    pair("onSurface on the table's amber wash", scheme.onSurface, table, TEXT)

    // The duplicate card's wash.
    val duplicate = app.amberMark.copy(alpha = .15f).compositeOver(scheme.surface)
    pair("onSurface on the duplicate card's wash", scheme.onSurface, duplicate, TEXT)
    pair("onSurfaceVariant on the duplicate card's wash", scheme.onSurfaceVariant, duplicate, TEXT)

    pair("amber tone", app.amber.content, app.amber.container, TEXT)
    pair("green tone", app.green.content, app.green.container, TEXT)
    pair("blue tone", app.blue.content, app.blue.container, TEXT)
    pair("red tone", app.red.content, app.red.container, TEXT)
    pair("violet tone", app.violet.content, app.violet.container, TEXT)
    pair("neutral tone", app.neutral.content, app.neutral.container, TEXT)
    // An empty category map adds no pairs; each category's name labels its two entries.
    for ((name, category) in app.categories) category.mark(name)
}
