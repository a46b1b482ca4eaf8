package com.vallevik.billscanner.ui.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.aoa.AoaContainer
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.SourceLink
import com.vallevik.billscanner.aoa.net.userMessage
import com.vallevik.billscanner.data.files.Downloads
import com.vallevik.billscanner.ui.BackTopBar
import com.vallevik.billscanner.ui.appContainer
import com.vallevik.billscanner.ui.rememberDownloadsAccess
import com.vallevik.billscanner.ui.cards.CardView
import com.vallevik.billscanner.ui.company.CardsViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The card type of an export the server made; its source links are the export's files. */
const val EXPORT_CARD_TYPE = "export"

/** The server-made exports, reached from the settings. */
@Composable
fun ServerExportsRoute(onBack: () -> Unit) {
    ServerExportsScreen(onBack = onBack, title = "Server exports")
}

/**
 * The exports the server makes of the bills, by the date their files are named and sorted by:
 * the bill's own date or the date it was scanned. Each export's files are saved into the exports
 * folder; the export cards' actions (such as making a new one) run as on any card.
 */
@Composable
internal fun ServerExportsScreen(onBack: () -> Unit, title: String, footer: @Composable () -> Unit = {}) {
    val container = appContainer()
    // The export cards, with the date basis as their one filter.
    val vm: CardsViewModel = viewModel(key = EXPORT_CARD_TYPE) {
        CardsViewModel(container.aoa, listOf(EXPORT_CARD_TYPE), searchType = EXPORT_CARD_TYPE, initialFilters = listOf(basisFilter(DATE_BASIS_BILL)))
    }
    val chosen by vm.chosen.collectAsStateWithLifecycle()
    val exports by vm.cards.collectAsStateWithLifecycle()
    val loading by vm.loading.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    val message by vm.message.collectAsStateWithLifecycle()
    val basis = if (basisFilter(DATE_BASIS_SCANNED) in chosen) DATE_BASIS_SCANNED else DATE_BASIS_BILL
    val setBasis = { to: String -> if (to != basis) { vm.toggle(basisFilter(basis)); vm.toggle(basisFilter(to)) } }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val downloadsAccess = rememberDownloadsAccess()
    LaunchedEffect(message) {
        message?.let {
            snackbar.showSnackbar(it)
            vm.messageShown()
        }
    }
    Scaffold(topBar = { BackTopBar(title, onBack) }, snackbarHost = { SnackbarHost(snackbar) }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Files named by", style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(basis == DATE_BASIS_BILL, { setBasis(DATE_BASIS_BILL) }, { Text("Bill date") })
                FilterChip(basis == DATE_BASIS_SCANNED, { setBasis(DATE_BASIS_SCANNED) }, { Text("Scanned date") })
            }
            Text(
                "Tap a file to save it in $EXPORTS_FOLDER.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            when {
                exports.isNotEmpty() -> exports.forEach { card ->
                    CardView(card, vm::act, { link ->
                        downloadsAccess { scope.launch { snackbar.showSnackbar(saveExportFile(container.aoa, container.downloads, card, link)) } }
                    }, loadingCommand = busy?.takeIf { it.first == card.id }?.second)
                }
                loading -> CircularProgressIndicator()
                else -> Text(
                    "The server has made no exports by ${if (basis == DATE_BASIS_BILL) "bill" else "scanned"} date yet.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            footer()
        }
    }
}

private fun basisFilter(basis: String) = "date_basis:$basis"

/** Fetches one of the export's files, saves it under its own name in the exports folder and says where. */
private suspend fun saveExportFile(aoa: AoaContainer, downloads: Downloads, card: Card, link: SourceLink): String = try {
    val bytes = aoa.current().fetchBytes(link.url ?: "/documents/${link.ref}")
    val name = link.label.ifBlank { card.title }.replace(Regex("[/\\\\:*?\"<>|]"), "-").ifBlank { "export" }
    val file = withContext(Dispatchers.IO) {
        downloads.newFile(name.substringBeforeLast('.'), name.substringAfterLast('.', "xlsx")).apply { writeBytes(bytes) }
    }
    AppLog.i(TAG, "Saved ${file.name} (${bytes.size} bytes)")
    "Saved to $EXPORTS_FOLDER/${file.name}"
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    AppLog.w(TAG, "Export file ${link.label} failed: ${e.message}")
    userMessage(e)
}

private const val TAG = "Exports"
