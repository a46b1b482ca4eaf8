/*
 * Shows one archived bill from the local repository, with its items, its corrections and buttons
 * to step to the bills beside it. BillDetailViewModel turns each emission of the repository's bill
 * list into a Result holding a BillDetail, or a null detail when the bill is gone.
 * BillDetailScreen picks among loading, failure, gone and the body from that value. DetailBody
 * only draws, and hands the ids of the neighbouring bills back through onBill.
 */
package com.vallevik.billscanner.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import com.vallevik.billscanner.data.BillRepository
import com.vallevik.billscanner.data.db.BillCorrection
import com.vallevik.billscanner.data.db.BillEntity
import com.vallevik.billscanner.ui.BackTopBar
import com.vallevik.billscanner.ui.DuplicateChip
import com.vallevik.billscanner.ui.StatusChip
import com.vallevik.billscanner.ui.appContainer
import com.vallevik.billscanner.ui.results.ItemRow
import com.vallevik.billscanner.ui.results.ItemRowStatusMarker
import com.vallevik.billscanner.ui.theme.appColors
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** One archived bill with its items and corrections, and the ids of the bills beside it. */
data class BillDetail(
    val bill: BillEntity,
    val items: List<ItemRow>,
    val corrections: List<BillCorrection>,
    /** The newer and the older bill in the archive's order, when there are. */
    val newer: Long?,
    val older: Long?,
)

/** Loads bill [id] and keeps it current; null while loading, and a null bill when it is gone. */
class BillDetailViewModel(private val repository: BillRepository, private val id: Long) : ViewModel() {
    /**
     * runCatching turns any exception while building the detail into a failed Result, so the
     * screen can show it instead of the flow ending. Items and corrections are read afresh on each
     * emission of the bill list; they are not observed on their own. The initial null from stateIn
     * is the loading state.
     */
    val detail: StateFlow<Result<BillDetail?>?> = repository.observeBills().map { bills ->
        runCatching {
            // The neighbours come from this bill's place in the observed list, not from the ids
            // themselves.
            val at = bills.indexOfFirst { it.id == id }
            // A success holding null means the bill is no longer in the list, which the screen
            // tells apart from a failure.
            if (at < 0) return@runCatching null
            val bill = bills[at]
            // Example: with bills of ids [7, 5, 3] and id 5, at is 1, so newer is 7 and older is
            // 3. For the first or last bill, getOrNull gives null and that button is disabled.
            BillDetail(
                bill = bill,
                items = repository.items(id).map { ItemRow(bill, it) },
                corrections = repository.corrections(id),
                newer = bills.getOrNull(at - 1)?.id,
                older = bills.getOrNull(at + 1)?.id,
            )
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)
}

@Composable
fun BillDetailScreen(id: Long, onBack: () -> Unit, onBill: (Long) -> Unit) {
    val container = appContainer()
    // The key gives each bill id its own model. Without it, stepping to another bill through
    // onBill would reuse the model built for the first id.
    val model: BillDetailViewModel = viewModel(key = "bill-$id") { BillDetailViewModel(container.billRepository, id) }
    val result by model.detail.collectAsStateWithLifecycle()

    Scaffold(topBar = { BackTopBar("Bill", onBack) }) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            val loaded = result
            val detail = loaded?.getOrNull()
            // The order matters: null means still loading, a failure comes next, and only then
            // does a null detail mean the bill was removed.
            when {
                loaded == null -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                loaded.isFailure -> Text("Could not read this bill", Modifier.align(Alignment.Center))
                detail == null -> Text("This bill is no longer on this phone", Modifier.align(Alignment.Center))
                else -> DetailBody(detail, onBill)
            }
        }
    }
}

@Composable
private fun DetailBody(detail: BillDetail, onBill: (Long) -> Unit) {
    val bill = detail.bill
    val error = MaterialTheme.colorScheme.error
    val review = appColors.amberMark
    // Remembered per colour pair, so the marker is rebuilt when the theme colours change. The
    // marker maps each row to the colour of its side bar.
    val marker = remember(error, review) { ItemRowStatusMarker(error, review) }
    // A medium date with a short time in the phone's locale. It is used for the scan, export and
    // correction times alike.
    val time = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each button is disabled at its end of the list. The let also makes a tap with no
            // neighbour do nothing.
            OutlinedButton(onClick = { detail.newer?.let(onBill) }, enabled = detail.newer != null) { Text("Newer") }
            OutlinedButton(onClick = { detail.older?.let(onBill) }, enabled = detail.older != null) { Text("Older") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatusChip(bill.status)
            if (bill.duplicate) DuplicateChip()
        }
        // capturedAt is read as epoch milliseconds, as Date(Long) expects.
        Text("Scanned ${time.format(Date(bill.capturedAt))}")
        Text("Scan session ${bill.sessionId}", style = MaterialTheme.typography.bodySmall)
        bill.documentId?.let { Text("Document $it", style = MaterialTheme.typography.bodySmall) }
        bill.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // A null exportedAt is read as "not exported".
        Text(bill.exportedAt?.let { "Exported ${time.format(Date(it))}" } ?: "Not yet exported")
        // The image is a local file path. Its height is capped at 420 dp so the items below stay
        // reachable by scrolling.
        if (bill.imagePath != null) {
            AsyncImage(
                model = File(bill.imagePath),
                contentDescription = "Bill image",
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp),
            )
        }
        Text("Items", style = MaterialTheme.typography.titleMedium)
        // With no items, only this line shows, because the loop below draws nothing.
        if (detail.items.isEmpty()) Text("No items read yet")
        detail.items.forEach { row ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.width(4.dp).height(24.dp).background(marker(row)))
                Text(row.item.description, Modifier.weight(1f).padding(start = 8.dp))
                // A quantity of 2.0 shows as "× 2" through number(). A missing quantity or amount
                // leaves its slot out of the row.
                row.item.quantity?.let { Text("× ${number(it)}", Modifier.padding(horizontal = 8.dp)) }
                row.item.amount?.let { Text(number(it)) }
            }
        }
        if (detail.corrections.isNotEmpty()) {
            Text("Corrections", style = MaterialTheme.typography.titleMedium)
            // A missing old or new value shows as a dash.
            detail.corrections.forEach { c ->
                Text("${c.field}: ${c.oldValue ?: "–"} → ${c.newValue ?: "–"} (${time.format(Date(c.correctedAt))})")
            }
        }
    }
}

/** 2.0 as "2", 2.5 as "2.5". */
private fun number(value: Double): String =
    if (value == Math.floor(value) && !value.isInfinite()) value.toLong().toString() else value.toString()
