package com.vallevik.billscanner.ui.company

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.ui.BackTopBar
import com.vallevik.billscanner.ui.appContainer
import com.vallevik.billscanner.ui.cards.CardActionBar
import com.vallevik.billscanner.ui.cards.CardHeader
import com.vallevik.billscanner.ui.cards.CardShape
import com.vallevik.billscanner.ui.cards.GenericTableBodyView
import com.vallevik.billscanner.ui.cards.JsonElementRow
import com.vallevik.billscanner.ui.cards.approvalModeWords
import kotlinx.serialization.json.JsonObject

/** The company card's key holding its approval mode ("two_step" or "one_step"). */
private const val APPROVAL_MODE_KEY = "approval_mode"

/**
 * The company's settings, from the server's `company` card: what they are now, and the card's
 * actions to change them (such as the approval mode). Each action's result is shown in a snackbar.
 */
@Composable
fun CompanySettingsScreen(onBack: () -> Unit) {
    val container = appContainer()
    val model: CompanySettingsViewModel = viewModel { CompanySettingsViewModel(container.aoa) }
    val card by model.card.collectAsStateWithLifecycle()
    val loading by model.loading.collectAsStateWithLifecycle()
    val busy by model.busy.collectAsStateWithLifecycle()
    val message by model.message.collectAsStateWithLifecycle()

    val snackbarHostState = remember { SnackbarHostState() }
    // As on the cards screen: one snackbar per message, then the message is cleared.
    LaunchedEffect(message) {
        message?.let {
            snackbarHostState.showSnackbar(it)
            model.messageShown()
        }
    }

    Scaffold(
        topBar = { BackTopBar("Company settings", onBack) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            val shown = card
            // The card stays on screen while a reload runs; the spinner shows only before there is one.
            if (shown != null) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                ) {
                    CompanyCard(shown, model::act, busy)
                }
            } else if (loading) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            } else {
                Column(
                    modifier = Modifier.align(Alignment.Center).padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "No company settings to show.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    OutlinedButton(
                        onClick = model::load,
                        modifier = Modifier.padding(top = 12.dp),
                        content = CardsScreenLabels.tryAgainLabel,
                    )
                }
            }
        }
    }
}

/** The company card: its header, the approval mode in words, its other values, and its actions. */
@Composable
private fun CompanyCard(
    card: Card,
    onAction: (Card, CardAction, JsonObject?) -> Unit,
    busyActionId: String?,
) {
    Surface(
        shape = CardShape,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            CardHeader(card)
            approvalModeWords(card.body[APPROVAL_MODE_KEY]?.let { JsonElementRow(it).text })?.let { words ->
                Text("Bills are approved in $words.", style = MaterialTheme.typography.bodyMedium)
            }
            // The approval mode is said in words above, so its code is not repeated as a row.
            GenericTableBodyView(card, skip = setOf(APPROVAL_MODE_KEY))
            CardActionBar(card, onAction, Modifier.padding(top = 8.dp), busyActionId = busyActionId)
        }
    }
}
