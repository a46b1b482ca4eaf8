package com.vallevik.billscanner.ui.company

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.aoa.AoaContainer
import com.vallevik.billscanner.aoa.model.ActionRequest
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.aoa.model.FeedEvent
import com.vallevik.billscanner.aoa.model.FeedPage
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.net.userMessage
import com.vallevik.billscanner.ui.cards.withCarried
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Cards of the given `types`, one feed query per type. Search is debounced
 * (400ms) and, together with the chosen filters, applies only to `searchType`.
 * On load the locally cached pages are painted first when every query has one,
 * then the server answer replaces them. Container events keep the list current
 * (`Upsert` replaces a shown card, `Removed` drops it).
 *
 * While an action runs, [busy] holds its `(cardId, actionId)` and a second
 * action is rejected with a message.
 *
 * `cardId` pins the screen to a single card.
 */
class CardsViewModel(
    private val container: AoaContainer,
    /** Card types to fetch; empty means any type. */
    private val types: List<String>,
    /** After a successful action (board refresh). Defaults to no-op. */
    private val afterAction: () -> Unit = {},
    /** Pins the query to a single card. */
    private val cardId: String? = null,
    /** The only type whose query carries the search text and chosen filters. */
    private val searchType: String? = null,
    initialFilters: List<String> = emptyList(),
) : ViewModel() {

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    /** Chosen filter values, sent with the search type's query. */
    private val _chosen = MutableStateFlow<List<String>>(initialFilters)
    val chosen: StateFlow<List<String>> = _chosen.asStateFlow()

    /** Filter options from the last load. */
    private val _filterOptions = MutableStateFlow<Map<String, List<Map<String, String>>>>(emptyMap())
    val filterOptions: StateFlow<Map<String, List<Map<String, String>>>> = _filterOptions.asStateFlow()

    private val _cards = MutableStateFlow<List<Card>>(emptyList())
    val cards: StateFlow<List<Card>> = _cards.asStateFlow()

    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /** `(cardId, actionId)` of the action in flight — see class KDoc. */
    private val _busy = MutableStateFlow<Pair<String, String>?>(null)
    val busy: StateFlow<Pair<String, String>?> = _busy.asStateFlow()

    /** One-shot status text for a transient banner; null when nothing to show. */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    private var loadJob: Job? = null
    private var searchJob: Job? = null

    init {
        load()
        // Keep the shown cards in step with container events.
        viewModelScope.launch {
            container.events.collect { event ->
                if (event is FeedEvent.Upsert && _cards.value.any { it.id == event.card.id }) {
                    _cards.value = _cards.value.map { if (it.id == event.card.id) event.card else it }
                } else if (event is FeedEvent.Removed) {
                    _cards.value = _cards.value.filter { it.id != event.cardId }
                }
            }
        }
    }

    fun setQuery(q: String) {
        _query.value = q
        // Each keystroke cancels the pending reload, so the load runs once typing has paused for
        // 400ms.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            delay(400)
            load()
        }
    }

    /** Toggle a filter value on/off, then reload server-side. */
    fun toggle(value: String) {
        _chosen.value = if (value in _chosen.value) _chosen.value - value else _chosen.value + value
        load()
    }

    /** Reset query + chips in one reload. */
    fun clear() {
        _query.value = ""
        _chosen.value = emptyList()
        load()
    }

    /** The full query as `(typeTag, FeedQuery)` pairs — one server read each. */
    private fun queries(): List<Pair<String?, FeedQuery>> {
        // A blank or whitespace-only query is sent as null.
        val q = _query.value.trim().ifEmpty { null }
        // A pinned card wins over types and search, and asks for a single row.
        if (this.cardId != null) {
            return listOf(null to FeedQuery(
                cardId = this.cardId,
                windowSize = 1,
            ))
        }
        if (types.isEmpty()) {
            // No types given: any type comes back.
            return listOf(null to FeedQuery(windowSize = FeedQuery.DEFAULT_WINDOW))
        }
        // For example, types [a, b] with searchType b gives two queries; only b's carries the text
        // and chosen filters.
        return types.map { type ->
            val isSearch = type == searchType
            type to FeedQuery(
                types = listOf(type),
                windowSize = 100,
                query = if (isSearch) q else null,
                filters = if (isSearch) _chosen.value else emptyList(),
            )
        }
    }

    /** Merge per-type pages in type order, collecting their filter options. */
    private fun assemble(
        pages: List<Pair<String?, FeedPage>>,
    ): List<Card> = buildList {
        for ((type, page) in pages) {
            // A later page's non-empty options overwrite earlier ones; null or empty options keep
            // the previous map.
            page.filterOptions?.takeIf { it.isNotEmpty() }?.let { _filterOptions.value = it }
            val rows = page.cards
            // A tagged page keeps only rows of its own type.
            addAll(if (type != null) rows.filter { it.type == type } else rows)
        }
    }

    fun load() {
        _loading.value = true
        // Cancelling the previous load keeps an older, slower answer from overwriting a newer one.
        loadJob?.cancel()
        loadJob = viewModelScope.launch(start = CoroutineStart.LAZY) {
            val queries = queries()
            // Paint the cached answer first, but only when EVERY query has one.
            val cached = queries.map { (type, q) ->
                container.cachedFeed(q)?.let { type to it }
            }
            // A partial cache is not painted, since it would show some types and silently omit the
            // rest.
            if (cached.all { it != null }) {
                _cards.value = assemble(cached.filterNotNull())
            }
            try {
                val api = container.current()
                // All type queries run concurrently; awaitAll fails on the first error, so one
                // failing type leaves the cached or previous list in place.
                val pages = coroutineScope { queries.map { (type, q) -> async { type to api.feed(q) } }.awaitAll() }
                _cards.value = assemble(pages)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLog.w(TAG, "Cards ${types.joinToString()} fetch failed: ${e.message}")
                _message.value = messageOf(e)
            } finally {
                // Only the newest load may clear the spinner; a superseded job still runs this
                // finally after its cancel and would otherwise hide the loading state of the load
                // that replaced it.
                if (loadJob === coroutineContext[Job]) _loading.value = false
            }
        }
        // Started once it is [loadJob], so a load that finishes without suspending still clears the spinner.
        loadJob?.start()
    }

    /** Trigger an action; surface the result as `message`, then refresh. */
    fun act(card: Card, action: CardAction, payload: JsonObject?) {
        // One action at a time; busy is cleared in the finally below, on success or failure.
        if (_busy.value != null) {
            _message.value = "Still working on the last action — try again in a moment."
            return
        }
        _busy.value = card.id to action.id
        viewModelScope.launch {
            try {
                val api = container.current()
                val result = api.act(
                    ActionRequest(
                        cardId = card.id,
                        action = action.id,
                        payload = withCarried(action.inputSchema, payload),
                    ),
                    UUID.randomUUID().toString(),
                )
                _message.value = result.message ?: "Done"
                // The reload and afterAction run only after a successful action.
                load()
                afterAction()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLog.w(TAG, "Action ${action.id} failed: ${e.message}")
                _message.value = messageOf(e)
            } finally {
                _busy.value = null
            }
        }
    }

    /** Clear the banner once shown. */
    fun messageShown() {
        _message.value = null
    }

    private companion object {
        const val TAG = "Cards"

        /** Maps a failure to a user-facing one-liner via [userMessage]. */
        fun messageOf(e: Exception): String = userMessage(e)
    }
}
