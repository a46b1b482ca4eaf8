package com.vallevik.billscanner.ui.signin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The labels of the unlock screen and the screen-lock notice, each built once.
 *
 * Named without the `$`, because the Compose compiler generates `ComposableSingletons$UnlockScreenKt`
 * for UnlockScreen.kt itself.
 */
internal object ComposableSingletonsUnlockScreenKt {
  /**
   * Row-scoped label. The RowScope receiver is unused here; the slot type alone requires it.
   */
  internal val `lambda$-961239603`: @Composable RowScope.() -> Unit = {
    Text(text = "Unlock")
  }

  internal val `lambda$616286543`: @Composable RowScope.() -> Unit = {
    Text(text = "Sign out")
  }

  /**
   * This lambda takes no RowScope, so it fits a plain content slot, like a dialog's title.
   */
  internal val `lambda$-942211852`: @Composable () -> Unit = {
    Text(text = "Protect RisiWork with your fingerprint")
  }

  /**
   * Like the title above, this takes no receiver, so it fits a plain content slot rather than a
   * row.
   */
  internal val `lambda$2068844277`: @Composable () -> Unit = {
    Text(text = "This phone has no screen lock, so anyone holding it can open your books here. Set a PIN, pattern or fingerprint in Settings and RisiWork will ask for it from then on.")
  }

  /**
   * These row-scoped action labels fit a button's content, like the labels above.
   */
  internal val `lambda$1141838445`: @Composable RowScope.() -> Unit = {
    Text(text = "Open Settings")
  }

  internal val `lambda$-1425983889`: @Composable RowScope.() -> Unit = {
    Text(text = "Not now")
  }
}
