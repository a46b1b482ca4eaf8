/*
 * Hosts the Compose UI in one activity and reports foreground and background transitions to the
 * container's keycloak object. The stored theme mode drives both the app theme and the system bar
 * icon style. Every container lookup casts application to BillScannerApp, so that must be the
 * application class.
 */
package com.vallevik.billscanner

import android.graphics.Color
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.vallevik.billscanner.ui.theme.BillScannerTheme
import com.vallevik.billscanner.ui.theme.isDark
import kotlin.math.min
import androidx.compose.runtime.CompositionLocalProvider

class MainActivity : FragmentActivity() {

    override fun onStart() {
        super.onStart()
        (application as BillScannerApp).container.keycloak.foregrounded()
    }

    override fun onStop() {
        (application as BillScannerApp).container.keycloak.backgrounded()
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val settings = (application as BillScannerApp).container.themeSettings

        // The system bar icon style follows the in-app theme rather than the system one.
        setContent {
            val themeMode by settings.mode.collectAsStateWithLifecycle()
            val dark = themeMode.isDark(isSystemInDarkTheme())
            // Keyed on dark, so the bars are restyled only when the resolved darkness changes,
            // such as when the mode switches to dark while the system is light.
            LaunchedEffect(dark) {
                val style = when {
                    dark -> SystemBarStyle.dark(Color.TRANSPARENT)
                    else -> SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                }
                // Re-applies edge-to-edge with the chosen style, replacing the default styling set
                // in onCreate.
                this@MainActivity.enableEdgeToEdge(
                    statusBarStyle = style, navigationBarStyle = style)
            }

            // Honor the phone's display size but cap the font scale at 1.3.
            val current = LocalDensity.current
            // Keyed on the incoming density, so a system fontScale of 1.5 becomes min(1.5,
            // MAX_FONT_SCALE) while the pixel density is kept unchanged.
            val capped = remember(current) { Density(current.density, min(current.fontScale, MAX_FONT_SCALE)) }
            CompositionLocalProvider(LocalDensity provides capped) {
                BillScannerTheme(themeMode, AppRoot.content)
            }
        }
    }
}
