package com.vallevik.billscanner.ui.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.vallevik.billscanner.aoa.model.BillSummaryBody
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.ui.cards.ActionFormDialog
import com.vallevik.billscanner.ui.cards.bodyOrNull
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

/**
 * Test tags for the elapsed and status texts.
 */
const val READING_ELAPSED_TAG = "reading-elapsed"
const val READING_STATUS_TAG = "reading-status"

/**
 * Returns the action with id "cancel", if there is one.
 */
fun stopActionOf(actions: List<CardAction>): CardAction? =
    actions.firstOrNull { it.id == "cancel" }

/**
 * The bill-summary *Reading* row — a live elapsed clock, a status word and
 * an optional stop button. The clock ticks locally every second so the
 * elapsed total stays live between updates.
 *
 * Its one non-rendered behavior is firing [onOverdue] once when the reading
 * first becomes overdue. The stop button opens a confirmation dialog when the
 * action asks for one, otherwise it acts directly.
 */
@Composable
fun ReadingRow(
    card: Card,
    onAct: (CardAction, JsonObject?) -> Unit,
    /** Fired once when the reading becomes overdue — see function doc. */
    onOverdue: () -> Unit = {},
) {
    val body = card.bodyOrNull(BillSummaryBody.serializer())
    val reading = body?.reading

    // Local clock so the elapsed total ticks between updates. Keyed on the
    // card id so a different card restarts the clock.
    var now by remember(card.id) { mutableStateOf(Instant.now()) }
    // The loop runs until the row leaves composition or the card id changes, when the effect is
    // cancelled. Each write to now recomposes the row about once a second.
    LaunchedEffect(card.id) {
        while (true) {
            now = Instant.now()
            delay(1000)
        }
    }

    // Recomputed on every tick because now changes, so a reading can turn overdue between updates.
    val overdue = ReadingClock.overdue(reading, now)

    // Fire the overdue callback once when the reading first becomes overdue.
    // Keyed on the card id so it re-arms for a different card.
    val firedOverdue = remember(card.id) { mutableStateOf(false) }
    // Keyed on overdue as well as the card id, so the effect reruns each time overdue flips. The
    // remembered flag stops a second call if the reading goes back to not overdue and then becomes
    // overdue again for the same card.
    LaunchedEffect(card.id, overdue) {
        if (overdue && !firedOverdue.value) {
            firedOverdue.value = true
            onOverdue()
        }
    }

    val stopAction = stopActionOf(card.actions)
    // Keyed on the card id, so a different card starts with the dialog closed.
    var confirming by remember(card.id) { mutableStateOf(false) }

    Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both the spinner and the progress bar disappear once the reading is overdue.
                if (!overdue) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                    )
                }
                // A blank status word falls back to the card title. A blank title falls back to
                // the fixed text.
                Text(
                    text = body?.statusWord?.takeIf { it.isNotBlank() }
                        ?: card.title.ifBlank { "Reading the bill…" },
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.testTag(READING_STATUS_TAG),
                )
            }

            Text(
                text = ReadingClock.line(reading, card.createdAt, now),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier
                    .padding(top = 4.dp)
                    .testTag(READING_ELAPSED_TAG),
            )

            // Indeterminate bar until the reading is overdue.
            when {
                !overdue -> LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 10.dp))
            }

            if (stopAction != null) {
                // confirm is read when the button is clicked. With one, the click opens the dialog
                // instead of acting.
                OutlinedButton(
                    onClick = {
                        if (stopAction.confirm != null) confirming = true else onAct(stopAction, null)
                    },
                    modifier = Modifier.padding(top = 10.dp),
                ) {
                    Text(stopAction.label.ifBlank { "Stop" })
                }
            }
        }
    }

    // The dialog shows only while a stop action still exists on the card.
    if (confirming && stopAction != null) {
        // Re-read when the dialog is drawn. If confirm is null here, every text falls back to its
        // default.
        val confirm = stopAction.confirm
        AlertDialog(
            onDismissRequest = { confirming = false },
            confirmButton = {
                TextButton(onClick = {
                    confirming = false
                    onAct(stopAction, null)
                }) { Text(confirm?.confirmLabel ?: "Stop") }
            },
            dismissButton = {
                TextButton(onClick = { confirming = false }) {
                    Text(confirm?.cancelLabel ?: "Keep waiting")
                }
            },
            title = { Text(confirm?.title ?: "Stop reading this bill?") },
            text = confirm?.body?.let { { Text(it) } },
        )
    }
}

/**
 * The bill-summary row shown when a bill could not be read: title, failure
 * message, the card's actions and the reasons for any disabled ones.
 * Actions may first open a form and/or a confirmation dialog.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ReadFailedRow(
    card: Card,
    onAct: (CardAction, JsonObject?) -> Unit,
) {
    val body = card.bodyOrNull(BillSummaryBody.serializer())

    // Action waiting for confirmation, with the form payload if there was one.
    var pendingConfirm by remember(card.id) { mutableStateOf<Pair<CardAction, JsonObject?>?>(null) }
    // Action whose form is open.
    var formFor by remember(card.id) { mutableStateOf<CardAction?>(null) }

    Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
            Text(
                text = card.title.ifBlank { "Could not be read" },
                style = MaterialTheme.typography.titleSmall,
            )

            val stopped = body?.readFailed?.stopped
            Text(
                text = body?.readFailed?.message?.takeIf { it.isNotBlank() }
                    ?: "This bill could not be read.",
                style = MaterialTheme.typography.bodyMedium,
                // A stopped read is shown subdued, a real failure as an error.
                color = if (stopped != null) {
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    MaterialTheme.colorScheme.error
                },
                modifier = Modifier.padding(top = 8.dp),
            )

            FlowRow(
                modifier = Modifier.padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                for (action in card.actions) {
                    OutlinedButton(
                        onClick = {
                            when {
                                // A form takes precedence over a confirm. The confirm is handled
                                // after the form is submitted.
                                action.needsForm -> formFor = action
                                // No form, so the confirmation carries a null payload.
                                action.confirm != null -> pendingConfirm = action to null
                                else -> onAct(action, null)
                            }
                        },
                        enabled = !action.disabled,
                    ) {
                        Text(action.label)
                    }
                }
            }

            // Lists a reason under the buttons for each disabled action, for example "Retry: no
            // network". Null or blank reasons are skipped.
            card.actions
                .filter { it.disabled && !it.disabledReason.isNullOrBlank() }
                .forEach { action ->
                    Text(
                        text = "${action.label}: ${action.disabledReason}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
        }
    }

    // Dismissing the form drops the action. Submitting closes the form before confirming or
    // acting.
    formFor?.let { action ->
        ActionFormDialog(card, action, { formFor = null }) { payload ->
            formFor = null
            // The form comes before the confirmation. With a confirm, the submitted payload is
            // held until the dialog is accepted; without one, it is sent at once.
            if (action.confirm != null) pendingConfirm = action to payload else onAct(action, payload)
        }
    }

    pendingConfirm?.let { (action, payload) ->
        action.confirm?.let { confirm ->
            AlertDialog(
                onDismissRequest = { pendingConfirm = null },
                confirmButton = {
                    TextButton(onClick = {
                        pendingConfirm = null
                        onAct(action, payload)
                    }) { Text(confirm.confirmLabel ?: action.label) }
                },
                dismissButton = {
                    TextButton(onClick = { pendingConfirm = null }) {
                        Text(confirm.cancelLabel ?: "Cancel")
                    }
                },
                title = { Text(confirm.title) },
                text = confirm.body?.let { { Text(it) } },
            )
        }
    }
}
