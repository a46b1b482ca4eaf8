package com.vallevik.billscanner.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * A category's tile with its icon colour, and its chip with its label colour.
 *
 * Both the icon on the tile and the label on the chip are checked against TEXT.
 */
data class CategoryColors(
    val tile: Color,
    val onTile: Color,
    val chip: Color,
    val onChip: Color,
)
