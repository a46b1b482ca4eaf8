package com.vallevik.billscanner.ui.cards

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vallevik.billscanner.aoa.model.ActionStyle
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.ui.feed.wantsSourceBeside

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The action buttons for a card plus the form and confirm dialog gates.
 *
 * Layout: action ranking decides which actions are visible inline — the two
 * highest-ranked ones get buttons, the rest collapse into an overflow menu.
 * Disabled actions that carry a reason render that reason as subdued text
 * below the buttons.
 *
 * Behavior:
 * - an action that wants its source shown beside it runs directly,
 * - an action that needs a form with at least one visible field opens a
 *   form dialog (see [ActionFormDialog]) before running,
 * - an action carrying `confirm` opens a prompt before running,
 * - anything else runs directly.
 */
@Composable
fun CardActionBar(
    card: Card,
    onAction: (card: Card, action: CardAction, input: JsonObject?) -> Unit,
    modifier: Modifier = Modifier,
    busyActionId: String? = null,
    /** Action ids to drop from the card's actions before anything else. */
    hide: Set<String> = emptySet(),
) {
    val actions = card.actions.filter { it.id !in hide }
    if (actions.isEmpty()) return
    var showForm by remember { mutableStateOf<CardAction?>(null) }
    var pendingConfirm by remember { mutableStateOf<Pair<CardAction, JsonObject?>?>(null) }
    var showOverflow by remember { mutableStateOf(false) }
    // Re-ranked only when the card id, its version or the hidden set changes,
    // not on every recomposition.
    val (primary, secondary, overflow) = remember(card.id, card.updatedAt, hide) {
        ActionRank.split(actions)
    }
    // While any action is busy, both inline buttons and the overflow icon are disabled, not just
    // the busy one.
    val busy = busyActionId != null
    // Forms only surface as a dialog when they have something to ask, i.e.
    // at least one field that isn't hidden.
    val shouldShowForm = { c: Card, a: CardAction ->
        a.needsForm && formFieldsOf(a.inputSchema, c).any { !it.hidden }
    }
    // Order matters: an action that wants its source beside it runs at once even if it also has a
    // form or a confirm. A form comes before a confirm, and the confirm then follows the submit
    // with the entered input.
    val clickAction = { a: CardAction ->
        when {
            // Actions that want their source shown beside them skip both
            // the form and the confirm step.
            wantsSourceBeside(card, a) -> onAction(card, a, null)
            shouldShowForm(card, a) -> showForm = a
            // With no form, the confirmed action runs with null input.
            a.confirm != null -> pendingConfirm = a to null
            else -> onAction(card, a, null)
        }
    }
    Column(modifier = modifier.fillMaxWidth()) {
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // primary and secondary are null when ranking leaves fewer than two actions for inline
            // buttons.
            primary?.let { a ->
                ActionButton(
                    action = a,
                    enabled = !busy && !a.disabled,
                    busy = busyActionId == a.id,
                    onClick = { clickAction(a) },
                )
            }
            secondary?.let { a ->
                ActionButton(
                    action = a,
                    enabled = !busy && !a.disabled,
                    busy = busyActionId == a.id,
                    onClick = { clickAction(a) },
                )
            }
            // The overflow icon appears only when ranking left more than the inline actions.
            if (overflow.isNotEmpty()) {
                Box {
                    IconButton(onClick = { showOverflow = true }, enabled = !busy) {
                        Icon(Icons.Filled.MoreVert, contentDescription = "More actions")
                    }
                    DropdownMenu(
                        expanded = showOverflow,
                        onDismissRequest = { showOverflow = false },
                    ) {
                        // Selecting an item closes the menu before the action is dispatched, so a
                        // dialog it opens is not drawn under the menu.
                        overflow.forEach { a ->
                            DropdownMenuItem(
                                text = { Text(a.label) },
                                onClick = {
                                    showOverflow = false
                                    clickAction(a)
                                },
                                enabled = !a.disabled,
                            )
                        }
                    }
                }
            }
        }
        (listOfNotNull(primary, secondary) + overflow)
            .filter { it.disabled && !it.disabledReason.isNullOrBlank() }
            .forEach { a ->
                Text(
                    text = "${a.label}: ${a.disabledReason}",
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
    }

    // The form closes before its input is routed, so a following confirm never stacks on top of
    // it.
    showForm?.let { formAction ->
        ActionFormDialog(
            card = card,
            action = formAction,
            onDismiss = { showForm = null },
            onSubmit = { input ->
                showForm = null
                when {
                    // When an action has both a form and a confirm, the submitted input rides
                    // along in pendingConfirm, so onAction receives it only after the user
                    // confirms.
                    formAction.confirm != null -> pendingConfirm = formAction to input
                    else -> onAction(card, formAction, input)
                }
            },
        )
    }

    // No selectionCount is passed here, so this bar always shows the plain confirm texts, never
    // the selection ones.
    pendingConfirm?.let { (a, input) ->
        ActionConfirmDialog(
            action = a,
            onDismiss = { pendingConfirm = null },
            onConfirm = {
                pendingConfirm = null
                onAction(card, a, input)
            },
        )
    }
}

/**
 * The prompt for a confirm-carrying action. When [selectionCount] is
 * positive and the action has a `selection`, the selection's title, body
 * (with `{count}` substituted) and confirm label take precedence over the
 * plain `confirm` texts.
 */
@Composable
fun ActionConfirmDialog(
    action: CardAction,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    selectionCount: Int? = null,
) {
    // Without a confirm, nothing is drawn. The bar only sets pendingConfirm for actions whose
    // confirm is non-null.
    val confirm = action.confirm ?: return
    val bulkSelection = action.selection
    // The selection texts apply only when selectionCount is above zero. Null or 0 falls back to
    // the plain confirm texts.
    val chosenSelection = bulkSelection?.takeIf {
        selectionCount != null && selectionCount > 0
    }
    // For example, a selection body of "Remove {count} bills" with a count of 3 reads "Remove 3
    // bills". With no selection body, confirm.body is used.
    val bodyText = chosenSelection?.body?.replace("{count}", (selectionCount ?: 0).toString())
        ?: confirm.body
    // A null body leaves the dialog's text slot empty rather than showing an empty Text.
    val body: (@Composable () -> Unit)? = bodyText?.let { text ->
        { Text(text) }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // The label falls back from the selection's label, to the confirm's label, to the
                // action's own label.
                Text(chosenSelection?.confirmLabel ?: confirm.confirmLabel ?: action.label)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(confirm.cancelLabel ?: "Cancel") }
        },
        title = { Text(chosenSelection?.title?.forCount(selectionCount ?: 0) ?: confirm.title) },
        text = body,
    )
}

/**
 * A single action button, styled by the action's [ActionStyle]. While
 * [busy], a small spinner replaces the label.
 */
@Composable
fun ActionButton(
    action: CardAction,
    enabled: Boolean,
    busy: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val content: @Composable () -> Unit = {
        if (busy) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        } else {
            Text(action.label)
        }
    }
    // Every ActionStyle is matched here. A new style has to get its own branch.
    when (action.actionStyle) {
        ActionStyle.PRIMARY -> FilledTonalButton(onClick = onClick, modifier = modifier, enabled = enabled) {
            content()
        }
        ActionStyle.SECONDARY -> OutlinedButton(onClick = onClick, modifier = modifier, enabled = enabled) {
            content()
        }
        ActionStyle.DESTRUCTIVE -> TextButton(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
        ) {
            content()
        }
        ActionStyle.LINK -> TextButton(onClick = onClick, modifier = modifier, enabled = enabled) {
            content()
        }
    }
}

/**
 * Dialog gathering the fields of an action's `inputSchema` before submit.
 * Validation errors are only shown after a failed submit attempt.
 */
@Composable
fun ActionFormDialog(
    card: Card,
    action: CardAction,
    onDismiss: () -> Unit,
    onSubmit: (JsonObject) -> Unit,
) {
    // Fields and typed values survive recomposition and reset only when the action or card id
    // changes.
    val fields = remember(action.id, card.id) { formFieldsOf(action.inputSchema, card) }
    val values = remember(action.id, card.id) { mutableStateMapOf<String, String>().apply { putAll(initialValues(fields)) } }
    var submitAttempted by remember { mutableStateOf(false) }
    // Errors are recomputed on every recomposition, so once they are shown they update live as
    // fields are edited.
    val errors = validate(fields, values)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                if (errors.isEmpty()) onSubmit(buildPayload(fields, values)) else submitAttempted = true
            }) { Text("Submit") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = {
            Text((action.inputSchema?.get("title") as? JsonPrimitive)?.contentOrNull ?: action.label)
        },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // Errors stay hidden until the first failed Submit and stay visible after that.
                FormEditor(
                    fields,
                    values,
                    if (submitAttempted) errors else emptyMap(),
                    { k, v -> values[k] = v },
                )
            }
        },
    )
}
