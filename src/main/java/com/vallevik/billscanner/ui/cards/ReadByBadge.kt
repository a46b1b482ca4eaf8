/*
 * Shows a short pill for a server-sent ReadBy record and, on tap, a dialog that explains how the
 * bill was read. ReadByBadge draws nothing when the record is null or its badge is blank.
 * Otherwise it keeps a remembered flag: a click on the pill sets it, and dismissing the dialog or
 * pressing OK clears it. Colors come from badgeColors. The dialog's first line comes from whyLine,
 * and its second line is the server's label or, when that is blank, badgeMeaning. The two tag
 * constants mark the dialog body and the reason line.
 */
package com.vallevik.billscanner.ui.cards

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.vallevik.billscanner.aoa.model.BillSummaryBody
import com.vallevik.billscanner.ui.theme.appColors

/**
 * The "Read by" badge: a small pill. Tapping the badge opens a dialog with
 * the server's reason and the model name where the server sent them.
 */
const val READ_BY_DIALOG_TAG = "read-by-dialog"
const val READ_BY_WHY_TAG = "read-by-why"

@Composable
fun ReadByBadge(
    readBy: BillSummaryBody.ReadBy?,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // The early return comes before remember, so the dialog flag exists only while a badge is
    // shown.
    if (readBy == null || readBy.badge.isBlank()) return
    var showWhy by remember { mutableStateOf(false) }
    // The first value of the pair is the pill background and the second is its text and icon
    // color.
    val (container, content) = badgeColors(readBy.badge)

    Surface(
        color = container,
        contentColor = content,
        shape = RoundedCornerShape(8.dp),
        modifier = modifier.clickable(
            onClickLabel = "Why this bill was read this way",
            role = Role.Button,
        ) { showWhy = true },
    ) {
        Text(
            text = readBy.badge,
            style = if (compact) MaterialTheme.typography.labelSmall else MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(horizontal = if (compact) 6.dp else 8.dp, vertical = if (compact) 2.dp else 4.dp),
        )
    }

    if (showWhy) {
        AlertDialog(
            onDismissRequest = { showWhy = false },
            confirmButton = { TextButton(onClick = { showWhy = false }) { Text("OK") } },
            title = { Text("Read by ${readBy.badge}") },
            text = {
                Column(
                    modifier = Modifier
                        .verticalScroll(rememberScrollState())
                        .testTag(READ_BY_DIALOG_TAG),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // When whyLine returns null, the reason line is left out of the dialog
                    // entirely.
                    whyLine(readBy)?.let {
                        Text(
                            text = it,
                            modifier = Modifier.testTag(READ_BY_WHY_TAG),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                    (readBy.label?.takeIf { it.isNotBlank() } ?: badgeMeaning(readBy.badge))?.let {
                        // A blank label falls back to badgeMeaning. For a badge such as "L2" with
                        // no label, both are null and this line is skipped.
                        Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text("Model", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // A blank model string is replaced by a fixed sentence, so the Model
                        // heading is never followed by empty text.
                        Text(readBy.model.ifBlank { "The server did not name a model for this read." })
                    }
                }
            },
        )
    }
}

/**
 * Checks run in order. Non-blank reasonText is shown as is. Otherwise a non-blank reason gets a
 * prefix, so a reason of "x" gives "The server's reason: x". Only "P" and "P↑" fall back to a
 * fixed note, and every other badge gets null.
 */
private fun whyLine(readBy: BillSummaryBody.ReadBy): String? = when {
    !readBy.reasonText.isNullOrBlank() -> readBy.reasonText
    !readBy.reason.isNullOrBlank() -> "The server's reason: ${readBy.reason}"
    readBy.badge == "P" || readBy.badge == "P↑" ->
        "This card does not say why a paid model read it."
    else -> null
}

/**
 * Badges match exactly. "L" and "L1" share green, "P" and "P↑" share amber, "L2" is blue, and any
 * other badge text is neutral.
 */
@Composable
private fun badgeColors(badge: String): Pair<Color, Color> = when (badge) {
    "L", "L1" -> appColors.green.container to appColors.green.content
    "P", "P↑" -> appColors.amber.container to appColors.amber.content
    "L2" -> appColors.blue.container to appColors.blue.content
    else -> appColors.neutral.container to appColors.neutral.content
}

/**
 * Only "L", "P" and "P↑" have a built-in meaning. "L1", "L2" and unknown badges return null.
 */
private fun badgeMeaning(badge: String): String? = when (badge) {
    "L" -> "A local model on this server read it, and no paid model was used."
    "P" -> "A paid model read it. The local model was not tried."
    "P↑" -> "The local model read it first; a paid model was asked as well."
    else -> null
}
