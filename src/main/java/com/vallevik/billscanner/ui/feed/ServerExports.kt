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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.aoa.AoaContainer
import com.vallevik.billscanner.aoa.model.ActionRequest
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.model.SourceLink
import com.vallevik.billscanner.aoa.net.userMessage
import com.vallevik.billscanner.data.files.Downloads
import com.vallevik.billscanner.ui.BackTopBar
import com.vallevik.billscanner.ui.appContainer
import com.vallevik.billscanner.ui.cards.CardView
import com.vallevik.billscanner.ui.cards.withCarried
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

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
    val c = appContainer()
    val vm: ServerExportsViewModel = viewModel { ServerExportsViewModel(c.aoa, c.downloads) }
    val basis by vm.basis.collectAsStateWithLifecycle()
    val exports by vm.exports.collectAsStateWithLifecycle()
    val loading by vm.loading.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    val message by vm.message.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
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
                FilterChip(basis == DATE_BASIS_BILL, { vm.setBasis(DATE_BASIS_BILL) }, { Text("Bill date") })
                FilterChip(basis == DATE_BASIS_SCANNED, { vm.setBasis(DATE_BASIS_SCANNED) }, { Text("Scanned date") })
            }
            Text(
                "Tap a file to save it in $EXPORTS_FOLDER.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            when {
                exports.isNotEmpty() -> exports.forEach { card ->
                    CardView(card, vm::act, { link -> vm.save(card, link) }, loadingCommand = busy?.takeIf { it.first == card.id }?.second)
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

/** Loads the server's exports for the chosen date basis, runs their actions and saves their files. */
internal class ServerExportsViewModel(
    private val aoa: AoaContainer,
    private val downloads: Downloads,
) : ViewModel() {
    private val _basis = MutableStateFlow(DATE_BASIS_BILL)
    val basis: StateFlow<String> = _basis.asStateFlow()
    private val _exports = MutableStateFlow<List<Card>>(emptyList())
    val exports: StateFlow<List<Card>> = _exports.asStateFlow()
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    private val _busy = MutableStateFlow<Pair<String, String>?>(null)
    val busy: StateFlow<Pair<String, String>?> = _busy.asStateFlow()
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    init {
        load()
    }

    fun setBasis(basis: String) {
        if (_basis.value == basis) return
        _basis.value = basis
        _exports.value = emptyList()
        load()
    }

    fun load() {
        _loading.value = true
        val basis = _basis.value
        viewModelScope.launch {
            try {
                val page = aoa.current().feed(FeedQuery(types = listOf(EXPORT_CARD_TYPE), filters = listOf("date_basis:$basis")))
                // A late answer for the other basis is dropped.
                if (_basis.value == basis) _exports.value = page.cards
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLog.w(TAG, "Exports fetch failed: ${e.message}")
                _message.value = userMessage(e)
            } finally {
                _loading.value = false
            }
        }
    }

    fun act(card: Card, action: CardAction, payload: JsonObject?) {
        if (_busy.value != null) {
            _message.value = "Still working on the last action — try again in a moment."
            return
        }
        _busy.value = card.id to action.id
        viewModelScope.launch {
            try {
                val result = aoa.current().act(
                    ActionRequest(card.id, action.id, withCarried(action.inputSchema, payload)),
                    UUID.randomUUID().toString(),
                )
                _message.value = result.message ?: "Done"
                load()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLog.w(TAG, "Export action ${action.id} failed: ${e.message}")
                _message.value = userMessage(e)
            } finally {
                _busy.value = null
            }
        }
    }

    /** Fetches one of the export's files and saves it under its own name in the exports folder. */
    fun save(card: Card, link: SourceLink) {
        viewModelScope.launch {
            try {
                val bytes = aoa.current().fetchBytes(link.url ?: "/documents/${link.ref}")
                val name = link.label.ifBlank { card.title }.replace(Regex("[/\\\\:*?\"<>|]"), "-").ifBlank { "export" }
                val file = withContext(Dispatchers.IO) {
                    downloads.newFile(name.substringBeforeLast('.'), name.substringAfterLast('.', "xlsx"))
                        .apply { writeBytes(bytes) }
                }
                AppLog.i(TAG, "Saved ${file.name} (${bytes.size} bytes)")
                _message.value = "Saved to $EXPORTS_FOLDER/${file.name}"
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLog.w(TAG, "Export file ${link.label} failed: ${e.message}")
                _message.value = userMessage(e)
            }
        }
    }

    fun messageShown() {
        _message.value = null
    }

    private companion object {
        const val TAG = "Exports"
    }
}
