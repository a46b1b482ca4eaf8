/*
 * Holds fixed composable icon and text content as properties of one object, so each lambda is
 * created once and reused wherever it is passed.
 */
package com.vallevik.billscanner.ui.company

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by the cards screen.
 */
internal object CardsScreenLabels {
  /**
   * The "Selected" content description is what screen readers announce for the check mark.
   */
  val selectedIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Check,
      contentDescription = "Selected",
    )
  }

  val clearFiltersLabel: @Composable () -> Unit = {
    Text(
      text = "Clear search and filters",
    )
  }

  /**
   * The RowScope receiver matches row content slots such as a Material3 Button's content; the body
   * does not use the scope.
   */
  val tryAgainLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Try again",
    )
  }

  val settingsLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Settings",
    )
  }
}
