/*
 * Keeps one shared composable lambda that draws "Discard", typed to fit RowScope content slots
 * such as a Button's.
 */
package com.vallevik.billscanner.ui.feed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object PendingUploadCardLabels {
    val discardLabel: @Composable RowScope.() -> Unit = { Text("Discard") }
}
