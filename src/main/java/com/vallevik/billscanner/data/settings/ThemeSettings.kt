package com.vallevik.billscanner.data.settings

import android.content.Context
import androidx.core.content.edit
import com.vallevik.billscanner.ui.theme.ThemeMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Holds the user's light/dark/system theme choice and exposes it as state for the whole app. */
class ThemeSettings(context: Context) {
    private val prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /**
     * Read once at construction; a missing or unrecognised stored name starts as SYSTEM.
     */
    private val _mode = MutableStateFlow(themeModeOf(prefs.getString(KEY_THEME, null)))
    val mode: StateFlow<ThemeMode> = _mode.asStateFlow()

    fun set(mode: ThemeMode) {
        // Stored by enum name, so renaming a ThemeMode entry makes saved choices fall back to
        // SYSTEM.
        prefs.edit { putString(KEY_THEME, mode.name) }
        _mode.value = mode
    }

    private companion object {
        const val FILE_NAME = "display"
        const val KEY_THEME = "theme"
    }
}

/** Decodes a stored theme-mode name back to a [ThemeMode], defaulting to [ThemeMode.SYSTEM] when absent or unknown. */
fun themeModeOf(stored: String?): ThemeMode = ThemeMode.entries.firstOrNull { it.name == stored } ?: ThemeMode.SYSTEM
