/*
 * Supplies the scan screen's fixed English texts as composable lambdas held in object properties,
 * so each lambda is built once and callers receive the same instance on every recomposition.
 */
package com.vallevik.billscanner.ui.scan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Hoisted @Composable lambdas for the scan screen, each kept as a single
 * shared instance.
 */
internal object ScanScreenLabels {

    /**
     * The RowScope receiver lets these labels fill content slots that run inside a Row, such as
     * Material3 button bodies.
     */
    val finishLabel: @Composable RowScope.() -> Unit = { Text("Finish") }
    val takePictureLabel: @Composable RowScope.() -> Unit = { Text("Take picture") }
    val chooseFromPhoneLabel: @Composable RowScope.() -> Unit = { Text("Choose from phone") }
    val importPdfLabel: @Composable RowScope.() -> Unit = { Text("Import a PDF") }
    /**
     * This has no receiver, so the two questions fit slots typed plain () -> Unit.
     */
    val sendPictureAnywayQuestion: @Composable () -> Unit = { Text("Send this picture anyway?") }
    val sendAnywayLabel: @Composable RowScope.() -> Unit = { Text("Send anyway") }
    val takeAgainLabel: @Composable RowScope.() -> Unit = { Text("Take it again") }
    val discardUnsubmittedQuestion: @Composable () -> Unit = { Text("Discard unsubmitted images?") }
    val discardLabel: @Composable RowScope.() -> Unit = { Text("Discard") }
    val keepLabel: @Composable RowScope.() -> Unit = { Text("Keep") }
    val retakeLabel: @Composable RowScope.() -> Unit = { Text("Retake") }
    val submitLabel: @Composable RowScope.() -> Unit = { Text("Submit") }
}
