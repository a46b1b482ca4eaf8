/*
 * Holds a container and content colour pair passed to AppColors.
 */
package com.vallevik.billscanner.ui.theme

import androidx.compose.ui.graphics.Color

data class Tone(val container: Color, val content: Color)
