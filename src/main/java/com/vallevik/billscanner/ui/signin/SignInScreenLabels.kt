package com.vallevik.billscanner.ui.signin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label lambdas live in this object, so each is built once and every recomposition reuses the same
 * instance.
 */
internal object SignInScreenLabels {
  // Label of the server settings text button
  internal val serverSettingsLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Server settings")
  }

  // Label of the create account outlined button
  internal val createAccountLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Create account")
  }
}
