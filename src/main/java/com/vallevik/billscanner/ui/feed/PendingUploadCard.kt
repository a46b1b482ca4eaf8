/*
 * Draws a card for a scanned bill that is still on its way into the feed, built entirely from one
 * PendingUpload value. The card's displayPhase picks the title, the spinner, the chip colour and
 * word, and the explanation line. The canRetry and needsDecision flags decide whether the action
 * buttons appear. The card keeps no state of its own: Retry and Discard go straight back to the
 * caller through onRetry and onDiscard. The private PhaseChip draws the small coloured label under
 * the header.
 */
package com.vallevik.billscanner.ui.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import com.vallevik.billscanner.ui.theme.appColors

import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * Test tags for finding the card and its thumbnail; the thumbnail tag only exists when the upload
 * has an imagePath.
 */
const val PENDING_THUMBNAIL_TAG = "pending-thumbnail"
const val PENDING_UPLOAD_TAG = "pending-upload"

/** A card for a scanned bill that is not in the feed yet. */
@Composable
fun PendingUploadCard(
    pending: PendingUpload,
    onRetry: () -> Unit,
    onDiscard: () -> Unit,
    modifier: Modifier = Modifier,
    liveWord: String? = null,
) {
    Surface(
        modifier = modifier.fillMaxWidth().testTag(PENDING_UPLOAD_TAG),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The kept frame, so the person sees which page this is about.
                pending.imagePath?.let { path ->
                    AsyncImage(
                        model = File(path),
                        contentDescription = "The scanned page",
                        modifier =
                            Modifier
                                .padding(end = 12.dp)
                                .size(56.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .testTag(PENDING_THUMBNAIL_TAG),
                        contentScale = ContentScale.Crop,
                    )
                }
                // Weight 1 lets the text column take whatever width the thumbnail and spinner
                // leave, which pushes the spinner to the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text =
                            when (pending.displayPhase) {
                                UploadPhase.HELD -> "Scanned bill, waiting for you"
                                UploadPhase.FAILED -> "Scanned bill, not sent"
                                else -> "Scanned bill"
                            },
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // capturedAt is read as milliseconds since the epoch, and a SHORT time
                    // instance in the default locale shows only the time of day, not the date.
                    Text(
                        text =
                            DateFormat.getTimeInstance(DateFormat.SHORT)
                                .format(Date(pending.capturedAt)),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Sending and processing both show the spinner, with the words
                // above saying which one.
                if (
                    pending.displayPhase == UploadPhase.SENDING ||
                    pending.displayPhase == UploadPhase.PROCESSING
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                }
            }
            // The live word only reaches the chip while processing, and only if there is one; in
            // any other phase it becomes null and the chip falls back to phase.label. For example,
            // a live word that is still set while the phase is SENDING is ignored.
            PhaseChip(
                phase = pending.displayPhase,
                word =
                    liveWord.takeIf {
                        pending.displayPhase == UploadPhase.PROCESSING && it != null
                    },
                modifier = Modifier.padding(top = 8.dp),
            )
            // This when has no else branch, so it must cover every phase. A new UploadPhase needs
            // a line here before it will compile, while the title and chip colours above simply
            // fall through to their else branches.
            Text(
                text =
                    when (pending.displayPhase) {
                        UploadPhase.HELD ->
                            "The picture may be hard to read. Send it anyway, or take it again."
                        // A note on the upload, when there is one, replaces the default failure
                        // message.
                        UploadPhase.FAILED -> pending.note ?: "The upload did not go through."
                        UploadPhase.WAITING -> "It will go as soon as there is a connection."
                        UploadPhase.SENDING -> "Uploading it now."
                        UploadPhase.PROCESSING -> "The server has it and is reading it."
                    },
                modifier = Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Only say how many tries once there has been more than one, and not
            // while the server is reading it.
            if (pending.attempts > 1 && pending.displayPhase != UploadPhase.PROCESSING) {
                // With attempts at 3 this reads "3 attempts so far."; at 1 or 0 nothing is shown.
                Text(
                    text = "${pending.attempts} attempts so far.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Retry is offered when the upload can be retried, and for a held bill,
            // where the person may send this exact picture anyway.
            if (pending.canRetry || pending.needsDecision) {
                Row(
                    modifier = Modifier.padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both cases call the same onRetry, and only the label differs. If
                    // needsDecision and canRetry are both true, the label is "Send anyway".
                    Button(onClick = onRetry) {
                        Text(if (pending.needsDecision) "Send anyway" else "Try again")
                    }
                    // Discard only appears next to the retry button, so an upload with neither
                    // flag set offers no way to discard it from this card.
                    TextButton(onClick = onDiscard) {
                        Text("Discard")
                    }
                }
            }
        }
    }
}

@Composable
private fun PhaseChip(
    phase: UploadPhase,
    /** What the server is actually up to, taking the place of a generic word. */
    word: String? = null,
    modifier: Modifier = Modifier,
) {
    // Picks the background and text colours as a pair: HELD uses the app's amber pair, FAILED uses
    // the error container colours, and every other phase uses the secondary container colours.
    val (container, content) =
        when (phase) {
            UploadPhase.HELD ->
                appColors.amber.container to appColors.amber.content
            UploadPhase.FAILED ->
                MaterialTheme.colorScheme.errorContainer to MaterialTheme.colorScheme.onErrorContainer
            else ->
                MaterialTheme.colorScheme.secondaryContainer to MaterialTheme.colorScheme.onSecondaryContainer
        }
    // Setting contentColor on the Surface is what gives the Text inside its colour, because the
    // Text sets no colour of its own.
    Surface(modifier = modifier, shape = RoundedCornerShape(8.dp), color = container, contentColor = content) {
        Text(
            text = word ?: phase.label,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
