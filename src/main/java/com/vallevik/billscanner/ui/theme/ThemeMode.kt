package com.vallevik.billscanner.ui.theme

/**
 * User-facing theme preference. `SYSTEM` follows the device night-mode setting.
 */
enum class ThemeMode(val label: String) {
    /**
     * The label holds the display text, kept separate from the constant name.
     */
    SYSTEM("System"),
    LIGHT("Light"),
    DARK("Dark"),
}
