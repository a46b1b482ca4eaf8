/*
 * Holds the results screen's fixed English labels as composable lambdas, so each can be passed
 * straight into a Compose slot parameter instead of a plain String.
 */
package com.vallevik.billscanner.ui.results

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ResultsScreenLabels {
    /**
     * A RowScope receiver lets this lambda fill the content slot of a Material 3 button, which
     * lays out its children in a row.
     */
    val exportButtonText: @Composable RowScope.() -> Unit = {
        Text("Exports")
    }
    val deleteButtonText: @Composable RowScope.() -> Unit = {
        Text("Delete")
    }
    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    /**
     * Without a receiver, this lambda suits slots typed () -> Unit, such as a dialog's text.
     */
    val deleteConfirmationMessage: @Composable () -> Unit = {
        Text("The bill, its image, items and corrections will be removed. This can't be undone.")
    }
    val confirmDeleteButtonText: @Composable RowScope.() -> Unit = {
        Text("Delete")
    }
    val confirmCancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    val someBillsNotExportedText: @Composable () -> Unit = {
        Text("Some bills won't be exported")
    }
    val exportDialogCancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    val exportAnywayButtonText: @Composable RowScope.() -> Unit = {
        Text("Export anyway")
    }
    /**
     * The text comes from Scope's label property rather than a literal, so it follows whatever
     * that property returns.
     */
    val sessionScopeLabel: @Composable () -> Unit = {
        Text(Scope.SESSION.label)
    }
    val allScopeLabel: @Composable () -> Unit = {
        Text(Scope.ALL.label)
    }
    val notYetExportedText: @Composable () -> Unit = {
        Text("Not yet exported")
    }
    val applyButtonText: @Composable RowScope.() -> Unit = {
        Text("Apply")
    }
    val filterCancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    val sheetCancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
