package com.vallevik.billscanner.ui.cards

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.vallevik.billscanner.aoa.model.BillSummaryBody
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.ui.theme.appColors

/**
 * Small chip that surfaces a payment label + state. State drives the colour
 * (PAID → green, UNPAID → secondary container, others → surface variant).
 * Hidden when the payment is missing or has a blank label.
 *
 * Compact mode uses smaller padding and the label-small text style.
 */
@Composable
fun PaymentChip(
    payment: BillSummaryBody.Payment?,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    if (payment == null) return
    // A null or blank label returns before any Surface is emitted, so no empty chip or tag is left
    // in the tree.
    val label = payment.label?.takeIf { it.isNotBlank() } ?: return
    // State matching is exact and case-sensitive, so a null, lowercase or unknown state falls
    // through to the surface-variant colours.
    val (container, content) = when (payment.state) {
        "PAID" -> appColors.green.container to appColors.green.content
        "UNPAID" -> MaterialTheme.colorScheme.secondaryContainer to MaterialTheme.colorScheme.onSecondaryContainer
        else -> MaterialTheme.colorScheme.surfaceVariant to MaterialTheme.colorScheme.onSurfaceVariant
    }
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = container,
        contentColor = content,
        modifier = modifier.testTag(PAYMENT_CHIP_TAG),
    ) {
        // Labels longer than two lines are cut off with an ellipsis.
        Text(
            text = label,
            style = if (compact) MaterialTheme.typography.labelSmall else MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(
                horizontal = if (compact) 6.dp else 8.dp,
                vertical = if (compact) 2.dp else 4.dp,
            ),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Shows the payment chip of a bill_summary card; other card types render nothing. */
@Composable
fun PaymentChip(card: Card, modifier: Modifier = Modifier, compact: Boolean = false) {
    if (card.type != "bill_summary") return
    val body = card.bodyOrNull(BillSummaryBody.serializer())
    // A null body or a missing payment reaches the other overload as null, which renders nothing.
    PaymentChip(payment = body?.payment, modifier = modifier, compact = compact)
}

/**
 * This tag sits on the Surface, not on the Text.
 */
const val PAYMENT_CHIP_TAG = "payment-chip"
