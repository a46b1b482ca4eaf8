package com.vallevik.billscanner.ui.signin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label lambdas live in this object, so each is built once and every recomposition reuses the same
 * instance.
 *
 * Named without the `$`, because the Compose compiler generates `ComposableSingletons$SignInScreenKt`
 * for SignInScreen.kt itself.
 */
internal object ComposableSingletonsSignInScreenKt {
  // Label of the server settings text button
  internal val `lambda$1820475329`: @Composable RowScope.() -> Unit = {
    Text(text = "Server settings")
  }

  // Label of the create account outlined button
  internal val `lambda$-1103229012`: @Composable RowScope.() -> Unit = {
    Text(text = "Create account")
  }
}
