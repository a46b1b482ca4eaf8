package com.vallevik.billscanner.ui.signin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The labels of the unlock screen and the screen-lock notice, each built once.
 */
internal object UnlockScreenLabels {
  /**
   * Row-scoped label. The RowScope receiver is unused here; the slot type alone requires it.
   */
  internal val unlockLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Unlock")
  }

  internal val signOutLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Sign out")
  }

  /**
   * This lambda takes no RowScope, so it fits a plain content slot, like a dialog's title.
   */
  internal val fingerprintTitle: @Composable () -> Unit = {
    Text(text = "Protect RisiWork with your fingerprint")
  }

  /**
   * Like the title above, this takes no receiver, so it fits a plain content slot rather than a
   * row.
   */
  internal val noScreenLockText: @Composable () -> Unit = {
    Text(text = "This phone has no screen lock, so anyone holding it can open your books here. Set a PIN, pattern or fingerprint in Settings and RisiWork will ask for it from then on.")
  }

  /**
   * These row-scoped action labels fit a button's content, like the labels above.
   */
  internal val openSettingsLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Open Settings")
  }

  internal val notNowLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Not now")
  }
}
