/*
 * Shows a list of cards from a CardsViewModel, with optional back or settings actions, drill-down
 * buttons and a search bar with filter chips. The model is built once per key from the screen's
 * parameters, and its flows (cards, loading, busy, message, query, filter options, chosen filters)
 * are collected with lifecycle awareness and drive everything drawn. User actions go straight back
 * to the model: query changes, chip toggles, clearing, card commands and retries. Messages from
 * the model are shown as snackbars one at a time, and each is acknowledged after it is shown.
 */
package com.vallevik.billscanner.ui.company

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.vallevik.billscanner.ui.BackTopBar
import com.vallevik.billscanner.ui.appContainer
import com.vallevik.billscanner.ui.cards.CardView
import com.vallevik.billscanner.ui.cards.LocalOpenCard
import com.vallevik.billscanner.ui.feed.BillsSearchBar

/**
 * Test tag on the scrolling card column, so UI tests can find the card list only when at least one
 * card is shown.
 */
const val CARDS_SCREEN_TAG = "cards-screen"

/**
 * Builds the screen; nullable callbacks turn their matching controls off, and filters only seeds
 * the model's chosen chips when the model is first created.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CardsScreen(
    title: String,
    supportedCardTypes: List<String>,
    onBack: (() -> Unit)? = null,
    onSettings: (() -> Unit)? = null,
    onRefresh: () -> Unit = {},
    headCardId: String? = null,
    searchable: Boolean = false,
    searchType: String? = null,
    searchPlaceholders: List<String> = listOf("Search"),
    onCard: ((String) -> Unit)? = null,
    drillDowns: List<Pair<String, () -> Unit>> = emptyList(),
    // Filter chips to pre-select on arrival. Empty = none preset.
    filters: List<String> = emptyList(),
) {
    val container = appContainer()
    // The key is headCardId when set, else the joined types, else "everything"; for example, types
    // ["bill", "invoice"] give "bill, invoice". The factory lambda runs only when no model exists
    // yet for that key, so later changes to onRefresh, searchType or filters under the same key
    // are not picked up.
    val model: CardsViewModel = viewModel(key = headCardId ?: supportedCardTypes.joinToString().ifEmpty { "everything" }) {
        CardsViewModel(container.aoa, supportedCardTypes, onRefresh, headCardId, searchType, initialFilters = filters)
    }
    val cards by model.cards.collectAsStateWithLifecycle()
    val loading by model.loading.collectAsStateWithLifecycle()
    val busy by model.busy.collectAsStateWithLifecycle()
    val message by model.message.collectAsStateWithLifecycle()
    val query by model.query.collectAsStateWithLifecycle()
    val filterOptions by model.filterOptions.collectAsStateWithLifecycle()
    val chosenFilters by model.chosen.collectAsStateWithLifecycle()
    val focusRequester = remember { FocusRequester() }

    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on message, so each new message restarts the effect. showSnackbar suspends until the
    // snackbar goes away, so messageShown is called only after the user has seen the text. If the
    // message changes first, the old effect is cancelled before it reaches messageShown.
    LaunchedEffect(message) {
        message?.let {
            snackbarHostState.showSnackbar(it)
            model.messageShown()
        }
    }

    Scaffold(
        topBar = {
            if (onBack != null) {
                BackTopBar(title, onBack)
            } else {
                // Used only when there is no back action; the Settings action appears only if
                // onSettings is given.
                TopAppBar(title = { Text(title) }, actions = {
                    if (onSettings != null) {
                        TextButton(onClick = onSettings) { Text("Settings") }
                    }
                })
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // Navigation links.
            if (drillDowns.isNotEmpty()) {
                // FlowRow wraps the drill-down buttons onto new lines when they do not fit across
                // the width.
                FlowRow(
                    modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    drillDowns.forEach { (label, action) ->
                        OutlinedButton(onClick = action) { Text(label) }
                    }
                }
            }
            // Search bar, shown only when the screen is searchable.
            if (searchable) {
                // The filter menu lists each chip role as a heading over its options, skipping
                // roles with no items. The Clear entry closes the menu before calling clear, and
                // it is enabled only while there is a query or a chosen chip.
                BillsSearchBar(
                    query = query,
                    onQueryChange = model::setQuery,
                    focusRequester = focusRequester,
                    // Filter badge shows when any chip is chosen.
                    hasFilter = chosenFilters.isNotEmpty(),
                    filterMenu = { dismiss ->
                        filterOptions.forEach { (role, items) ->
                            if (items.isNotEmpty()) {
                                // Group heading: the chip role, capitalized.
                                val heading = role.replaceFirstChar { it.uppercase() }
                                androidx.compose.material3.Text(
                                    text = heading,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelMedium,
                                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                                )
                                items.forEach { item ->
                                    val id = item["value"] ?: return@forEach
                                    DropdownMenuItem(
                                        text = { Text(item["label"] ?: id) },
                                        onClick = { model.toggle(id) },
                                        leadingIcon = if (id in chosenFilters) {
                                            { Icon(Icons.Filled.Check, contentDescription = null) }
                                        } else null,
                                    )
                                }
                            }
                        }
                        DropdownMenuItem(
                            text = { Text("Clear") },
                            onClick = { dismiss(); model.clear() },
                            enabled = query.isNotEmpty() || chosenFilters.isNotEmpty(),
                        )
                    },
                    modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp),
                    placeholders = searchPlaceholders,
                )
            }
            // Cards win over the loading state, so a refresh keeps the current list on screen. The
            // spinner appears only when the list is empty and loading is true; otherwise the empty
            // message is shown.
            Box(modifier = Modifier.fillMaxSize()) {
                if (cards.isNotEmpty()) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp)
                            .testTag(CARDS_SCREEN_TAG),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Every CardView below reads onCard from here, including when it is
                        // null.
                        CompositionLocalProvider(LocalOpenCard provides onCard) {
                            for (card in cards) {
                                // busy pairs a card id with a command. Only the card whose id
                                // matches gets that command as loadingCommand; for example, busy =
                                // ("c1", "pay") gives "pay" to card c1 and null to every other
                                // card.
                                CardView(card, model::act, {}, loadingCommand = busy?.takeIf { it.first == card.id }?.second)
                            }
                        }
                    }
                } else if (loading) {
                    // Centred in the Box so it sits in the middle of the space left under the
                    // search bar.
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                } else {
                    Column(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("Nothing here for this account.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                        // Retry calls the model's load directly, with no confirmation step.
                        OutlinedButton(onClick = model::load, modifier = Modifier.padding(top = 12.dp)) { Text("Retry") }
                    }
                }
            }
        }
    }
}
