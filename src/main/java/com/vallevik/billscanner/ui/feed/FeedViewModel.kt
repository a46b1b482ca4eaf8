package com.vallevik.billscanner.ui.feed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.aoa.AoaContainer
import com.vallevik.billscanner.aoa.model.ActionRequest
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.aoa.model.FeedEvent
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.net.userMessage
import com.vallevik.billscanner.data.db.UploadEntity
import com.vallevik.billscanner.data.upload.UploadQueue
import com.vallevik.billscanner.ui.cards.withCarried
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

const val DATE_BASIS_BILL = "bill"
const val DATE_BASIS_SCANNED = "scanned"
internal const val EXPORTS_FOLDER = "Downloads/ScanDesk"
const val SELECTION_KEY = "card_ids"
private const val TAB_CARD_REFETCH_MS = 1_000L

/** Stages of the scanned queue, in display order. */
private val SCANNED_STAGE_ORDER = listOf("READING", "READ_FAILED", "TO_CHECK")

/** Card types that describe a bill. */
internal val BILL_CARD_TYPES = setOf("bill_summary", "review_needed")

/**
 * A tab label with its count, a "+" when more exist, and the number of scans still being read
 * (e.g. "Scanned 23 · reading 2").
 */
fun tabLabel(label: String, count: Int, more: Boolean, readingCount: Int): String {
    // For example ("Scanned", 23, true, 0) gives "Scanned 23+"; the reading suffix appears only
    // for a positive readingCount.
    val base = "$label $count${if (more) "+" else ""}"
    return if (readingCount > 0) "$base · reading $readingCount" else base
}

/** Stage order; the sort is stable, so cards keep their incoming order within a stage. Unknown stages go last. */
fun scannedOrder(cards: List<Card>): List<Card> =
    cards.sortedWith(compareBy { SCANNED_STAGE_ORDER.indexOf(it.stage).let { i -> if (i < 0) SCANNED_STAGE_ORDER.size else i } })

/** The tab's filter, or a default one using the tab's default period. */
fun Map<FeedTab, BillFilter>.forTab(tab: FeedTab): BillFilter =
    this[tab] ?: BillFilter(period = tab.defaultPeriod)

/** A form action edited beside the source, when the card has at least one image source. */
fun wantsSourceBeside(card: Card, action: CardAction): Boolean =
    action.needsForm && action.editsBesideSource && card.sourceLinks.any { it.isImage }

/** Merges a reading event into the card body's "reading" object and its status word. */
fun JsonObject.withReading(event: FeedEvent.BillReading): JsonObject {
    // A missing or non-object "reading" starts empty; keys the event leaves null keep their
    // earlier values.
    val reading = ((this["reading"] as? JsonObject) ?: emptyMap<String, JsonElement>()).toMutableMap()
    event.position?.let { reading["position"] = JsonPrimitive(it) }
    event.label?.let { reading["label"] = JsonPrimitive(it) }
    // All other body fields are copied through unchanged.
    val fields = toMutableMap()
    event.statusWord?.let { fields["status_word"] = JsonPrimitive(it) }
    // Written even when the event carried nothing, so the result always holds a "reading" object.
    fields["reading"] = JsonObject(reading)
    return JsonObject(fields)
}

/** True when the action's input names the cards it runs on, under [SELECTION_KEY]. */
private fun CardAction.takesSelection(): Boolean =
    (inputSchema?.get("properties") as? JsonObject)?.containsKey(SELECTION_KEY) == true

/** Bills fetched in one page for the bill tabs; the tabs split them by stage. */
private const val BILL_WINDOW = 200

/**
 * The feed: bills split into tabs by stage (plus every card on the All tab), the scans still held
 * on the phone, a search and a per-tab status/period filter, a selection for batch actions, and
 * the actions run on cards. While the screen is shown ([_active]) the live stream keeps the cards
 * current: card changes are merged in, readings tick along, and a (re)opened stream refetches.
 *
 * While an action runs, [busy] holds its `(cardId, actionId)` and a second one is refused with a
 * message, as on the card lists.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class FeedViewModel(
    private val aoa: AoaContainer,
    /** The local upload queue; without it the feed shows no pending scans. */
    private val uploads: UploadQueue? = null,
    /** A scan session under review: only its pending scans and bills are shown. */
    private val sessionId: String? = null,
) : ViewModel() {

    /** True while the feed is on screen; the stream is listened to only then. */
    internal val _active = MutableStateFlow(false)
    internal val _tab = MutableStateFlow(FeedTab.TO_CHECK)
    val tab: StateFlow<FeedTab> = _tab.asStateFlow()

    /** True once the feed has been on screen; showing it again refetches. */
    private var shownBefore = false

    /** When the last stream (re)connect refetched the feed. */
    internal var lastConnectRefresh: Long = 0L

    private val _bills = MutableStateFlow<List<Card>>(emptyList())
    /** Every bill of the last page, whatever its tab. */
    val bills: StateFlow<List<Card>> = _bills.asStateFlow()
    private val _more = MutableStateFlow(false)
    /** True when the server has more bills than the page held. */
    val more: StateFlow<Boolean> = _more.asStateFlow()
    private val _all = MutableStateFlow<List<Card>>(emptyList())

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()
    private val _filters = MutableStateFlow<Map<FeedTab, BillFilter>>(emptyMap())
    val filters: StateFlow<Map<FeedTab, BillFilter>> = _filters.asStateFlow()

    private val _selection = MutableStateFlow<Set<String>>(emptySet())
    val selection: StateFlow<Set<String>> = _selection.asStateFlow()

    private val _busy = MutableStateFlow<Pair<String, String>?>(null)
    val busy: StateFlow<Pair<String, String>?> = _busy.asStateFlow()

    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    /** The last load's failure, worded for the user; null after a good load. */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /** A form action to fill in beside the card's source image. */
    private val _beside = MutableStateFlow<Pair<Card, CardAction>?>(null)
    val beside: StateFlow<Pair<Card, CardAction>?> = _beside.asStateFlow()

    /** Documents a card has claimed while this feed was open, so their scans stay hidden. */
    private val everMatched = MutableStateFlow<Set<String>>(emptySet())

    /** The sessions' upload rows as the queue holds them. */
    private val uploadRows = uploads?.observeAll() ?: flowOf(emptyList<UploadEntity>())

    /** The cards of the chosen tab, filtered and in display order. */
    val listed: StateFlow<List<Card>> =
        combine(_tab, _bills, _all, _filters, uploadRows) { tab, bills, all, filters, rows ->
            listedFor(tab, bills, all, filters, sessionDocuments(rows))
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Scans held on the phone that no card has claimed yet, newest first. */
    val pending: StateFlow<List<PendingUpload>> =
        combine(uploadRows, _bills, everMatched) { rows, bills, matched ->
            pendingUploads(rows, bills, sessionId, matched)
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The actions the listed bills offer for a selection of several, once each. */
    val batchActions: StateFlow<List<CardAction>> =
        combine(listed, _tab) { cards, tab ->
            if (!tab.filterable) emptyList()
            else cards.filter { it.type in BILL_CARD_TYPES }
                .flatMap { c -> c.actions.filter { (it.selection != null || it.takesSelection()) && !it.disabled } }
                .distinctBy { it.id }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private var loadJob: Job? = null
    private var searchJob: Job? = null

    /** Each tab's label with its count, e.g. "Scanned 12 · reading 2". */
    val tabLabels: StateFlow<Map<FeedTab, String>> =
        combine(_bills, _all, _filters, _more, uploadRows) { bills, all, filters, more, rows ->
            FeedTab.entries.associateWith { tab ->
                val shown = listedFor(tab, bills, all, filters, sessionDocuments(rows))
                val reading = if (tab == FeedTab.TO_CHECK) shown.count { it.stage == "READING" } else 0
                tabLabel(tab.label, shown.size, more && tab != FeedTab.ALL, reading)
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    private fun listedFor(
        tab: FeedTab,
        bills: List<Card>,
        all: List<Card>,
        filters: Map<FeedTab, BillFilter>,
        sessionDocs: Set<String>?,
    ): List<Card> {
        val source = if (tab == FeedTab.ALL) all else bills.filter { it.type in BILL_CARD_TYPES && it.stage in tab.stages }
        // A session under review shows only the bills made from its pages.
        val inSession = if (sessionDocs == null) source else source.filter { it.documentId() in sessionDocs }
        val filter = filters.forTab(tab)
        val shown = if (tab.filterable) inSession.filter { filter.matches(it) } else inSession
        return if (tab == FeedTab.TO_CHECK) scannedOrder(shown) else shown
    }

    /** The documents the reviewed session's pages became; null when no session is reviewed. */
    private fun sessionDocuments(rows: List<UploadEntity>): Set<String>? =
        sessionId?.let { id -> rows.filter { it.sessionId == id }.mapNotNull { it.documentId }.toSet() }

    init {
        refresh(_tab.value, reason = "opened")
        // The stream is followed only while the feed is shown; leaving it stops listening.
        viewModelScope.launch {
            _active.flatMapLatest { if (it) aoa.events else emptyFlow() }.collect { onEvent(it) }
        }
    }

    fun setActive(active: Boolean) {
        // A feed shown again missed what the stream sent while it was hidden, and a stream kept
        // live elsewhere sends no Connected: refetch as a reopened stream does.
        val shownAgain = active && !_active.value && shownBefore
        shownBefore = shownBefore || active
        _active.value = active
        if (shownAgain) viewModelScope.launch { streamRefetch(0L) }
    }

    fun selectTab(tab: FeedTab) {
        if (_tab.value == tab) return
        _tab.value = tab
        _selection.value = emptySet()
        if (tab == FeedTab.ALL) refresh(tab, reason = "All tab chosen")
    }

    /** Search text; the server is asked again once typing has paused for 400ms. */
    fun setQuery(q: String) {
        _query.value = q
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            delay(400)
            refresh(_tab.value, reason = "search")
        }
    }

    fun setFilter(tab: FeedTab, filter: BillFilter) {
        _filters.update { it + (tab to filter) }
    }

    /** Clears the search text and the tab's filter in one reload. */
    fun clearSearch() {
        val tab = _tab.value
        _filters.update { it - tab }
        if (_query.value.isNotEmpty()) {
            searchJob?.cancel()
            _query.value = ""
            refresh(tab, reason = "search cleared")
        }
    }

    /** Pull a fresh page for [tab]: the All tab's cards, or the bills every bill tab shares. */
    fun refresh(tab: FeedTab, reason: String) {
        AppLog.i(TAG, "Refreshing ${tab.name}: $reason")
        _loading.value = true
        loadJob?.cancel()
        loadJob = viewModelScope.launch(start = CoroutineStart.LAZY) {
            val q = _query.value.trim().ifEmpty { null }
            try {
                if (tab == FeedTab.ALL) {
                    val query = FeedQuery(windowSize = BILL_WINDOW, query = q)
                    aoa.cachedFeed(query)?.let { _all.value = it.cards }
                    _all.value = aoa.current().feed(query).cards
                } else {
                    val query = FeedQuery(types = BILL_CARD_TYPES.toList(), windowSize = BILL_WINDOW, query = q)
                    aoa.cachedFeed(query)?.let { adoptBills(it.cards, it.nextCursor != null) }
                    val page = aoa.current().feed(query)
                    adoptBills(page.cards, page.nextCursor != null)
                }
                _error.value = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLog.w(TAG, "Feed ${tab.name} fetch failed: ${e.message}")
                _error.value = userMessage(e)
            } finally {
                // Only the newest load may clear the spinner.
                if (loadJob === coroutineContext[Job]) _loading.value = false
            }
        }
        // Started once it is [loadJob], so a load that finishes without suspending still clears the spinner.
        loadJob?.start()
    }

    private fun adoptBills(cards: List<Card>, more: Boolean) {
        _bills.value = cards
        _more.value = more
        everMatched.update { it + cards.mapNotNull { c -> c.documentId() } }
        uploads?.follow(cards)
        // A selected bill that left the page can no longer be acted on.
        val ids = cards.map { it.id }.toSet()
        _selection.update { it intersect ids }
    }

    private fun onEvent(event: FeedEvent) {
        when (event) {
            is FeedEvent.Upsert -> upsert(event.card)
            is FeedEvent.Removed -> {
                _bills.update { list -> list.filter { it.id != event.cardId } }
                _all.update { list -> list.filter { it.id != event.cardId } }
                _selection.update { it - event.cardId }
            }
            is FeedEvent.BillReading -> {
                val merge = { c: Card -> if (c.id == event.cardId) c.copy(body = c.body.withReading(event)) else c }
                _bills.update { list -> list.map(merge) }
                _all.update { list -> list.map(merge) }
            }
            FeedEvent.Reset -> refresh(_tab.value, reason = "stream reset")
            FeedEvent.Connected -> viewModelScope.launch {
                // A stream that flaps waits a little, so reconnects don't hammer the feed.
                val recent = System.currentTimeMillis() - lastConnectRefresh < TAB_CARD_REFETCH_MS
                streamRefetch(if (recent) TAB_CARD_REFETCH_MS else 0L)
            }
            else -> Unit
        }
    }

    /** Puts a changed or new card in place; a new bill shows only while no search narrows the list. */
    private fun upsert(card: Card) {
        card.documentId()?.let { doc -> everMatched.update { it + doc } }
        if (card.type in BILL_CARD_TYPES) {
            uploads?.follow(listOf(card))
            _bills.update { list ->
                when {
                    list.any { it.id == card.id } -> list.map { if (it.id == card.id) card else it }
                    _query.value.isBlank() -> listOf(card) + list
                    else -> list
                }
            }
        }
        _all.update { list ->
            if (list.any { it.id == card.id }) list.map { if (it.id == card.id) card else it }
            else if (_query.value.isBlank() && list.isNotEmpty()) listOf(card) + list else list
        }
    }

    fun toggleSelection(cardId: String) {
        _selection.update { if (cardId in it) it - cardId else it + cardId }
    }

    fun clearSelection() {
        _selection.value = emptySet()
    }

    /**
     * Runs [action] once for every selected bill that offers it: one request on the first of
     * them, naming them all under [SELECTION_KEY], with the form input if any.
     */
    fun runBatch(action: CardAction, payload: JsonObject?) {
        val chosen = listed.value.filter { it.id in _selection.value && it.actions.any { a -> a.id == action.id } }
        val first = chosen.firstOrNull() ?: run {
            _message.value = "None of the chosen bills can do this."
            return
        }
        val ids = JsonArray(chosen.map { JsonPrimitive(it.id) })
        act(first, action, JsonObject((payload ?: JsonObject(emptyMap())) + (SELECTION_KEY to ids))) {
            _selection.value = emptySet()
        }
    }

    /** Runs an action on a card; the cards it returns are adopted and the feed refetched shortly after. */
    fun act(card: Card, action: CardAction, payload: JsonObject?, onDone: () -> Unit = {}) {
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
                result.cards.forEach(::upsert)
                _message.value = result.message ?: "Done"
                onDone()
                // The card may have moved tabs; let the server settle before refetching.
                viewModelScope.launch {
                    delay(TAB_CARD_REFETCH_MS)
                    refresh(_tab.value, reason = "after ${action.id}")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLog.w(TAG, "Action ${action.id} on ${card.id} failed: ${e.message}")
                _message.value = userMessage(e)
            } finally {
                _busy.value = null
            }
        }
    }

    /** A card's action from its action bar: one that wants its source beside the form opens that editor first. */
    fun resolveCard(card: Card, action: CardAction, payload: JsonObject?) {
        if (payload == null && wantsSourceBeside(card, action)) _beside.value = card to action
        else act(card, action, payload)
    }

    fun closeBeside() {
        _beside.value = null
    }

    /** An action of a bill being read, such as its stop button. */
    fun actOnReading(card: Card, action: CardAction, payload: JsonObject?) = act(card, action, payload)

    /** An action of a bill that could not be read: retry, or fix it by hand. */
    fun retryReading(card: Card, action: CardAction, payload: JsonObject?) = act(card, action, payload)

    /**
     * The reading ran past its expected time: stop waiting on the stream for it and fetch the
     * card fresh, in case its outcome was missed.
     */
    fun refetchOverdue(card: Card) {
        AppLog.w(TAG, "Reading of ${card.id} is overdue; fetching it again")
        viewModelScope.launch {
            try {
                aoa.current().feed(FeedQuery(cardId = card.id, windowSize = 1)).cards.firstOrNull()?.let(::upsert)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLog.w(TAG, "Overdue card ${card.id} fetch failed: ${e.message}")
            }
        }
    }

    /** Sets one field of a card through the first of its actions that takes that field. */
    fun updateCard(cardId: String, field: String, value: String) {
        val card = (_bills.value + _all.value).firstOrNull { it.id == cardId } ?: return
        val action = card.actions.firstOrNull { a ->
            !a.disabled && (a.inputSchema?.get("properties") as? JsonObject)?.containsKey(field) == true
        }
        if (action == null) {
            _message.value = "This can't be changed here."
            return
        }
        act(card, action, JsonObject(mapOf(field to JsonPrimitive(value))))
    }

    /** "Try again" for a failed scan, or "Send anyway" for one held by the quality check. */
    fun retryUpload(upload: PendingUpload) {
        val queue = uploads ?: return
        viewModelScope.launch {
            if (upload.needsDecision) queue.release(upload.uploadId) else queue.retry(upload.uploadId)
        }
    }

    fun discardUpload(upload: PendingUpload) {
        val queue = uploads ?: return
        viewModelScope.launch { queue.discard(upload.uploadId) }
    }

    /** Image model for a source link, with the server's address and sign-in applied. */
    suspend fun imageModel(urlOrPath: String): Any = aoa.current().imageModel(urlOrPath)

    fun messageShown() {
        _message.value = null
    }

    private companion object {
        const val TAG = "Feed"
    }
}
