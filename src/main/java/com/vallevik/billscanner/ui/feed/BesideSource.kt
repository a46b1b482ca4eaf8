/*
 * Fills in a card action's form beside the card's first image source, or above it on narrow
 * screens. Fields, values, the attempted flag and a pending confirmation are all remembered per
 * card id and action id, so opening another card or action starts afresh. Validation runs on every
 * recomposition. Errors are shown only after a failed submit, and from then on they update live.
 * Every path that runs the action goes through submit, which closes the beside view and then calls
 * vm.act.
 */
package com.vallevik.billscanner.ui.feed

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.ui.BackTopBar
import com.vallevik.billscanner.ui.cards.ActionConfirmDialog
import com.vallevik.billscanner.ui.cards.FormEditor
import com.vallevik.billscanner.ui.cards.buildPayload
import com.vallevik.billscanner.ui.cards.formFieldsOf
import com.vallevik.billscanner.ui.cards.initialValues
import com.vallevik.billscanner.ui.cards.validate
import com.vallevik.billscanner.ui.document.DocumentImage
import kotlinx.serialization.json.JsonObject

/** Tests find the form beside the source by this tag. */
const val BESIDE_FORM_TAG = "beside-form"

/**
 * An action's form filled in with the card's source image beside it (above it on a narrow
 * screen), so values can be copied from the paper. Submitting runs the action, after its
 * confirmation when it has one; back leaves without running it.
 */
@Composable
fun BesideSourceScreen(card: Card, action: CardAction, vm: FeedViewModel) {
    // The fields are built from the action's input schema and the card.
    val fields = remember(card.id, action.id) { formFieldsOf(action.inputSchema, card) }
    val values = remember(card.id, action.id) { mutableStateMapOf<String, String>().apply { putAll(initialValues(fields)) } }
    var attempted by remember(card.id, action.id) { mutableStateOf(false) }
    // A non-null value is a valid payload waiting for the user to confirm it in the dialog.
    var confirming by remember(card.id, action.id) { mutableStateOf<JsonObject?>(null) }
    // Like the form dialog, problems show only once a submit has failed, then live.
    val errors = validate(fields, values)
    // Only the first image link is used. With none, the image slot draws nothing and the form
    // takes the whole space.
    val source = card.sourceLinks.firstOrNull { it.isImage }
    val submit = { payload: JsonObject ->
        vm.closeBeside()
        vm.act(card, action, payload)
    }
    BackHandler(onBack = vm::closeBeside)

    // A link without a url falls back to the server path for that document's image. DocumentImage
    // resolves that path into an address it can fetch.
    val image: @Composable (Modifier) -> Unit = { m ->
        source?.let { DocumentImage(it.url ?: "/documents/${it.ref}/image", it.label, m) }
    }
    val form: @Composable (Modifier) -> Unit = { m ->
        Column(m.verticalScroll(rememberScrollState()).padding(16.dp).testTag(BESIDE_FORM_TAG)) {
            // Each edit writes into the state map, which recomposes the screen and recomputes
            // errors.
            FormEditor(fields, values, if (attempted) errors else emptyMap(), { k, v -> values[k] = v })
            Button(
                onClick = {
                    if (errors.isEmpty()) {
                        // The payload is built only from values that passed validation.
                        val payload = buildPayload(fields, values)
                        // Example: for an action with a confirm, the payload is held and the
                        // dialog below opens. Without one, the action runs at once.
                        if (action.confirm != null) confirming = payload else submit(payload)
                    } else {
                        // After the first failed submit, errors stay visible and update as the
                        // user types.
                        attempted = true
                    }
                },
                modifier = Modifier.padding(top = 16.dp),
            ) { Text(action.label.ifBlank { "Submit" }) }
        }
    }
    Scaffold(topBar = { BackTopBar(card.title.ifBlank { action.label }, vm::closeBeside) }) { padding ->
        BoxWithConstraints(Modifier.fillMaxSize().padding(padding)) {
            // Wider than 700 dp, the image and the form take equal halves side by side. Otherwise
            // the image is 260 dp tall on top and the form fills the rest.
            if (maxWidth > 700.dp) {
                Row {
                    image(Modifier.weight(1f).fillMaxHeight())
                    form(Modifier.weight(1f))
                }
            } else {
                Column {
                    image(Modifier.fillMaxWidth().height(260.dp))
                    form(Modifier.weight(1f))
                }
            }
        }
    }
    // Dismissing only clears the pending payload. Confirming clears it and then submits that same
    // payload.
    confirming?.let { payload ->
        ActionConfirmDialog(action, { confirming = null }, {
            confirming = null
            submit(payload)
        })
    }
}
