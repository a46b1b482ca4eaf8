/*
 * Holds one named foreground-on-background pair and the least contrast ratio it must reach.
 */
package com.vallevik.billscanner.ui.theme

import androidx.compose.ui.graphics.Color

data class ContrastPair(val name: String, val fg: Color, val bg: Color, val least: Double)
