package com.vallevik.billscanner.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The colours the app needs beyond Material3's ColorScheme:
 *
 * - the amber, green, blue, red, violet and neutral tones, each a content colour on a container;
 * - redBorder, a card's edge;
 * - amberText, the amber that text is written in;
 * - amberMark, the amber of marks that are not text, such as dots;
 * - categories, the tile and chip colours for each category, by name.
 */
data class AppColors(
    val amber: Tone,
    val green: Tone,
    val blue: Tone,
    val red: Tone,
    val violet: Tone,
    val neutral: Tone,
    val redBorder: Color,
    val amberText: Color,
    val amberMark: Color,
    val categories: Map<String, CategoryColors>,
)
