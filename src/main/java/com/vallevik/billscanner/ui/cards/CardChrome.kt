package com.vallevik.billscanner.ui.cards

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardStatus
import com.vallevik.billscanner.aoa.model.SourceLink
import com.vallevik.billscanner.ui.theme.appColors
import kotlin.math.roundToInt

/** Shared shape for the card chrome. */
val CardShape = RoundedCornerShape(16.dp)

/** Card types whose chip shows the humanised stage instead of the status label. */
private val STAGED_TYPES = setOf("bill_summary", "bill_batch", "review_needed")

/**
 * The stage is lowercased, underscores become spaces, and only the first character is uppercased.
 * "NEEDS_REVIEW" becomes "Needs review", and an empty stage stays empty.
 */
private fun humanise(rawStage: String): String =
    rawStage.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }

/** Status chip: stage or status label with an icon, coloured by status. */
@Composable
fun CardStatusChip(
    card: Card,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    val status = card.cardStatus
    val (container, content) = statusColours(status)
    // The stage replaces the status label only when it is present and the card type is in
    // STAGED_TYPES. Otherwise the status label is shown, while the colours and icon always follow
    // the status.
    val text =
        if (card.stage != null && card.type in STAGED_TYPES) humanise(card.stage) else status.label
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        color = container,
        contentColor = content,
    ) {
        Row(
            modifier = Modifier.padding(
                horizontal = if (compact) 6.dp else 8.dp,
                vertical = if (compact) 2.dp else 4.dp,
            ),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative because the chip text carries the meaning.
            Icon(
                imageVector = statusIcon(status),
                contentDescription = null,
                modifier = Modifier.size(if (compact) 12.dp else 14.dp),
            )
            // Chip text never wraps, so a long stage stays on one line.
            Text(
                text = text,
                softWrap = false,
                maxLines = 1,
                style = if (compact) MaterialTheme.typography.labelSmall
                else MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * This is composable because it reads MaterialTheme. Both this `when` and the one in statusIcon
 * must cover every CardStatus, so a new status has to be added to each.
 */
@Composable
private fun statusColours(status: CardStatus): Pair<Color, Color> = when (status) {
    CardStatus.POSTED, CardStatus.APPROVED, CardStatus.DONE ->
        appColors.green.container to appColors.green.content
    CardStatus.NEEDS_REVIEW, CardStatus.AWAITING_APPROVAL ->
        appColors.amber.container to appColors.amber.content
    CardStatus.BLOCKED, CardStatus.FAILED, CardStatus.REJECTED ->
        MaterialTheme.colorScheme.errorContainer to MaterialTheme.colorScheme.onErrorContainer
    CardStatus.PROCESSING ->
        MaterialTheme.colorScheme.secondaryContainer to MaterialTheme.colorScheme.onSecondaryContainer
    CardStatus.INFO ->
        MaterialTheme.colorScheme.surfaceVariant to MaterialTheme.colorScheme.onSurfaceVariant
}

private fun statusIcon(status: CardStatus) = when (status) {
    CardStatus.POSTED, CardStatus.APPROVED, CardStatus.DONE -> Icons.Default.CheckCircle
    // Review states and PROCESSING share the Refresh icon, so the chip colour is what tells them
    // apart.
    CardStatus.NEEDS_REVIEW, CardStatus.AWAITING_APPROVAL -> Icons.Default.Refresh
    CardStatus.BLOCKED, CardStatus.FAILED, CardStatus.REJECTED -> Icons.Default.Warning
    CardStatus.PROCESSING -> Icons.Default.Refresh
    CardStatus.INFO -> Icons.Default.Info
}

/** Confidence chip: plain "{n}% sure"; warning colours below 0.7. */
@Composable
fun ConfidenceChip(
    confidence: Double,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // The cut-off is strict, so exactly 0.7 gets the neutral colours.
    val low = confidence < 0.7
    val container =
        if (low) appColors.amber.container else MaterialTheme.colorScheme.surfaceVariant
    val content =
        if (low) appColors.amber.content else MaterialTheme.colorScheme.onSurfaceVariant
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        color = container,
        contentColor = content,
    ) {
        Text(
            text = "${(confidence * 100).roundToInt()}% sure",
            modifier = Modifier.padding(
                horizontal = if (compact) 6.dp else 8.dp,
                vertical = if (compact) 2.dp else 4.dp,
            ),
            softWrap = false,
            maxLines = 1,
            style = if (compact) MaterialTheme.typography.labelSmall
            else MaterialTheme.typography.labelMedium,
        )
    }
}

/** Plain card header: title + muted subtitle + status/confidence chips + extras. */
@Composable
fun CardHeader(
    card: Card,
    modifier: Modifier = Modifier,
    extra: @Composable () -> Unit = {},
) {
    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text = card.title,
            style = MaterialTheme.typography.titleMedium,
        )
        // A blank subtitle is treated the same as a missing one.
        card.subtitle?.takeIf { it.isNotBlank() }?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        FlowRow(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            CardStatusChip(card)
            // The confidence chip appears only when the card has a confidence value.
            card.confidence?.let { ConfidenceChip(it) }
            extra()
        }
    }
}

/**
 * Label/value row: the label takes a third of the width and the value the
 * remaining two thirds, right-aligned. When the widest word of the label does
 * not fit in its share, the label is placed above the value instead, and the
 * value uses the full width. Nothing is shown for a null or blank value.
 */
@Composable
fun KeyValueRow(
    label: String,
    value: String?,
    modifier: Modifier = Modifier,
    emphasis: Boolean = false,
) {
    // A null, empty or whitespace-only value returns before anything is measured or composed, so
    // the row takes no space at all.
    if (value.isNullOrBlank()) return
    // Humanise timestamps before wrapping.
    val shown = humanTimestamp(value)
    // A long token without whitespace (receipt codes, hashes, emails) gets
    // soft break points; text with whitespace keeps its layout.
    val breakable =
        if (shown.none { it.isWhitespace() } && shown.length > 16) shown.breakableAtPunctuation()
        else shown
    val bodyStyle = MaterialTheme.typography.bodyMedium
    val measurer = rememberTextMeasurer()
    BoxWithConstraints(modifier = modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        val gap = 12.dp
        // The label's share is a third of the width left after the gap. With a maxWidth of 312dp,
        // it gets (312 − 12) / 3 = 100dp. The Row below splits the same space 1:2 with
        // spacedBy(gap), so changing the gap or either weight means changing this formula too.
        val labelMaxDp = (maxWidth - gap) / 3f
        // Width of the widest single word of the label; if it does not fit in
        // the label's share, the label goes above the value.
        val longestWord = remember(label, bodyStyle, measurer) {
            // The label splits on single spaces only, so a tab or newline stays inside a word. An
            // empty or all-space label gives 0 and always takes the row layout. Words are measured
            // in bodyStyle, the same style the label is drawn with.
            label.split(' ')
                .filter { it.isNotEmpty() }
                .maxOfOrNull { measurer.measure(it, bodyStyle).size.width } ?: 0
        }
        // The measurer returns pixels, so the dp share is converted before the comparison.
        val labelMaxPx = with(LocalDensity.current) { labelMaxDp.toPx() }
        val valueWeight = if (emphasis) FontWeight.Bold else FontWeight.Normal
        // This is a strict comparison, so a word exactly as wide as the share still uses the
        // side-by-side row.
        if (longestWord > labelMaxPx) {
            // Vertical flow: label on top, value below at full card width.
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    label,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = bodyStyle,
                )
                Text(
                    breakable,
                    fontWeight = valueWeight,
                    textAlign = TextAlign.End,
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    label,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = bodyStyle,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    breakable,
                    fontWeight = valueWeight,
                    textAlign = TextAlign.End,
                    modifier = Modifier.weight(2f),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/** Small muted group label inside a card. */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = modifier.padding(top = 12.dp, bottom = 4.dp),
    )
}

/** Optional source links: small text buttons inside the card; nothing when empty. */
@Composable
fun SourceLinks(
    links: List<SourceLink>,
    onOpen: (SourceLink) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty list composes nothing, including the FlowRow's width.
    if (links.isEmpty()) return
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        links.forEach { link ->
            TextButton(onClick = { onOpen(link) }) {
                Text(
                    link.label,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

/**
 * Inserts soft line-break opportunities (U+200B) after `@ . / _ -` so an
 * email or URL with no whitespace can wrap mid-identifier.
 */
fun String.breakableAtPunctuation(): String =
    replace(Regex("([@./_-])"), "$1\u200b")
