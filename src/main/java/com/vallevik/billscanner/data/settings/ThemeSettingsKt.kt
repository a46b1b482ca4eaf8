@file:JvmName("ThemeSettingsKt")

package com.vallevik.billscanner.data.settings

import com.vallevik.billscanner.ui.theme.ThemeMode

/** Decodes a stored theme-mode name back to a [ThemeMode], defaulting to [ThemeMode.SYSTEM] when absent or unknown. */
fun themeModeOf(stored: String?): ThemeMode = ThemeMode.entries.firstOrNull { it.name == stored } ?: ThemeMode.SYSTEM
