/*
 * Resolves an Ask reference to a single bill card and opens either the check panel or the approval
 * panel for it. The composable first shows any card the container already holds for the bill
 * query, then fetches a fresh one through findBillCard, which turns a 404 into a missing card and
 * passes other API errors on. billQuery builds the one query used for both the cached lookup and
 * the fetch. The card, notFound and loading states are reset whenever ref changes.
 */
package com.vallevik.billscanner.ui.ask

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel

import com.vallevik.billscanner.aoa.AoaContainer
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.net.ApiException
import com.vallevik.billscanner.ui.BackTopBar
import com.vallevik.billscanner.ui.appContainer
import com.vallevik.billscanner.ui.feed.FeedViewModel
import com.vallevik.billscanner.ui.panel.ApprovalPanelScreen
import com.vallevik.billscanner.ui.panel.CheckPanelScreen

import java.util.concurrent.CancellationException

/**
 * Screen for an Ask reference: resolves [ref] to a card and shows the check
 * panel or the approval panel, depending on the card's stage.
 */
@Composable
fun AskBillScreen(ref: String, onBack: () -> Unit) {
    val container = appContainer()
    // Own view model, keyed by the reference.
    val vm: FeedViewModel = viewModel(key = "ask-bill-$ref") {
        // Keying by ref gives each reference its own FeedViewModel instance, so panels for
        // different bills do not share one.
        FeedViewModel(container.aoa)
    }
    var card by remember(ref) { mutableStateOf<Card?>(null) }
    var notFound by remember(ref) { mutableStateOf(false) }
    var loading by remember(ref) { mutableStateOf(true) }

    LaunchedEffect(ref) {
        // A cached card ends loading at once, so the panel appears while the fetch still runs and
        // then picks up its result.
        val cached = container.aoa.cachedFeed(billQuery(ref))?.cards?.firstOrNull()
        if (cached != null) {
            card = cached
            loading = false
        }
        try {
            val found = findBillCard(container.aoa, ref)
            // A successful fetch replaces the cached card, even with null when the server has no
            // match.
            card = found
            notFound = found == null
        } catch (err: CancellationException) {
            // Rethrowing lets cancellation stop the effect instead of counting as a failed lookup.
            throw err
        } catch (_: Exception) {
            // Other failures keep a card shown from the cache; the screen reports not found only
            // when there is nothing to show.
            if (card == null) notFound = true
        }
        loading = false
    }

    if (loading) {
        // Placeholder while the first resolve is in flight.
        Scaffold(topBar = { BackTopBar("Bill", onBack) }) { p -> Box(Modifier.fillMaxSize().padding(p), Alignment.Center) { CircularProgressIndicator() } }
        return
    }

    val bill = card
    if (bill == null || notFound) {
        Scaffold(topBar = { BackTopBar("Bill", onBack) }) { p -> Box(Modifier.fillMaxSize().padding(p), Alignment.Center) { Text("No bill $ref was found.") } }
        return
    }

    // Only the exact stage "TO_CHECK" opens the check panel; any other stage goes to approval,
    // each given a one-item list.
    if (bill.stage == "TO_CHECK") {
        CheckPanelScreen(cards = listOf(bill), initialIndex = 0, vm = vm, onBack = onBack)
    } else {
        ApprovalPanelScreen(cards = listOf(bill), initialIndex = 0, vm = vm, onBack = onBack)
    }
}

/** Fetches the first card matching [ref], or `null` when the server answers 404. */
private suspend fun findBillCard(container: AoaContainer, ref: String): Card? {
    return try {
        val repo = container.current()
        val page = repo.feed(billQuery(ref))
        page.cards.firstOrNull()
    } catch (err: ApiException) {
        // Only a 404 means no bill; other errors reach the caller's catch, which keeps any cached
        // card.
        if (err.statusCode == 404) null else throw err
    }
}

private fun billQuery(ref: String): FeedQuery = FeedQuery(
    ask = "bill_summary:$ref",
)
