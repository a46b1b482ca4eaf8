package com.vallevik.billscanner.ui.feed

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.SourceLink
import com.vallevik.billscanner.ui.cards.CardView

/**
 * Grid item content for one feed card. Every card that is not reading runs a
 * LaunchedEffect keyed on (id, stage). Reading and read-failed cards on the
 * TO_CHECK tab get framed feed rows, bill cards on filterable tabs get a
 * [BillCard], and everything else is drawn by [CardView].
 */
class FeedGridItem(
    private val items: List<Card>,
    private val listed: List<Card>,
    private val batchActions: List<*>,
    private val vm: FeedViewModel,
    private val onOpenSource: (SourceLink) -> Unit,
    private val cardModifier: Modifier,
    private val tabState: State<FeedTab>,
    private val selectionState: State<Set<String>>,
    private val panelCardsState: MutableState<List<Card>?>,
    private val panelStartState: MutableState<Int>,
    private val busyState: State<Pair<String, String>?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val card = items[index]
        // Reading cards run no stage effect; for the rest, the effect restarts whenever the card's
        // id or stage changes.
        if (card.stage != "READING") {
            LaunchedEffect(card.id, card.stage) { cardStageEffect(card) }
        }
        // Tab and stage are checked before type, so a reading or read-failed bill on TO_CHECK gets
        // a framed row, never a BillCard.
        if (tabState.value == FeedTab.TO_CHECK && card.stage == "READING") {
            FramedRow {
            ReadingRow(
                card,
                { action, payload -> vm.actOnReading(card, action, payload) },
                { vm.refetchOverdue(card) },
            )
            }
        } else if (tabState.value == FeedTab.TO_CHECK && card.stage == "READ_FAILED") {
            FramedRow {
                ReadFailedRow(card) { action, payload -> vm.retryReading(card, action, payload) }
            }
        } else if (card.type in BILL_CARD_TYPES && tabState.value.filterable) {
            // Bill rows of the listed cards, leaving out the reading and read-failed ones.
            val bills = listed.filter {
                it.type in BILL_CARD_TYPES &&
                    it.stage != "READING" &&
                    it.stage != "READ_FAILED"
            }
            // Tapping the row toggles selection instead of opening the card.
            val rowAction = { vm.toggleSelection(card.id) }
            // The panel pages through the same filtered bills, starting at this card; indexOf
            // gives -1 if the card is not among them.
            val panelAction = {
                panelCardsState.value = bills
                panelStartState.value = bills.indexOf(card)
            }
            // The last argument is true whenever any batch actions exist, whatever this card's
            // selection.
            BillCard(
                card,
                tabState.value,
                panelAction,
                rowAction,
                Modifier.testTag("bill-row"),
                selectionState.value.contains(card.id),
                batchActions.isNotEmpty(),
            )
        } else {
            val onEdit: (String, String, String) -> Unit =
                { cardId, field, value -> vm.updateCard(cardId, field, value) }
            val onResolve = vm::resolveCard
            // The busy label only applies to the card it was set for.
            val loadingCommand = busyState.value
                ?.takeIf { it.first == card.id }
                ?.second
            CardView(
                card,
                onEdit,
                onOpenSource,
                cardModifier,
                onResolve,
                loadingCommand,
            )
        }
    }
}
