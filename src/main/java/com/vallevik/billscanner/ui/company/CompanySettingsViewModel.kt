package com.vallevik.billscanner.ui.company

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.aoa.AoaContainer
import com.vallevik.billscanner.aoa.model.ActionRequest
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.net.userMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import java.util.UUID
import java.util.concurrent.CancellationException

/** Drives the Settings screen from the server-driven `company` card.
 *  - [load] reads the cached company card (if none is shown yet), then the
 *    current one from the server;
 *  - [act] fires one action, adopts the card from the result of the *same*
 *    call (or reloads when the result has none) and surfaces `result.message`
 *    as a one-shot snackbar. */
class CompanySettingsViewModel(private val container: AoaContainer) : ViewModel() {

    private val _card = MutableStateFlow<Card?>(null)
    val card: StateFlow<Card?> = _card.asStateFlow()
    /**
     * Starts true because init calls load() straight away, so the first frame shows the loading
     * state.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    /** The action id currently in flight, so its button can show a local spinner
     *  and the others disable — actions are "explicit, disabled-while-pending". */
    private val _busy = MutableStateFlow<String?>(null)
    val busy: StateFlow<String?> = _busy.asStateFlow()
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    init {
        load()
    }

    fun load() {
        _loading.value = true
        viewModelScope.launch {
            try {
                // The cache and the server are read with the same query. A server feed without a
                // company card sets the card to null.
                val query = FeedQuery(types = listOf("company"), windowSize = 1)
                // Show the cached card instantly if we have one (steady-reading),
                // then replace it with the live one from the server.
                if (_card.value == null) {
                    // The cache is consulted only while nothing is shown, so a reload after an
                    // action never puts a cached card over a live one.
                    container.cachedFeed(query)?.cards?.firstOrNull { it.type == "company" }
                        ?.let { _card.value = it }
                }
                // Authoritative read; flow collectors observe the swap reactively.
                _card.value = container.current().feed(query).cards.firstOrNull { it.type == "company" }
            } catch (e: CancellationException) {
                // Rethrown so a cancelled scope is not reported as a failure message.
                throw e
            } catch (e: Exception) {
                AppLog.w(TAG, "Company card fetch failed: ${e.message}")
                _message.value = messageOf(e)
            } finally {
                // Runs on success, failure and cancellation alike.
                _loading.value = false
            }
        }
    }

    /** Fire a card action and adopt the card returned in its result — ONE round
     *  trip, server authoritative. Any exception becomes the snackbar message. */
    fun act(card: Card, action: CardAction, payload: JsonObject?) {
        if (_busy.value != null) {
            // Actions are disabled-while-pending — a second tap only shows a message.
            _message.value = "Still working on the last action — try again in a moment."
            return
        }
        // Set before launching, so a tap that arrives before the coroutine starts is already
        // rejected.
        _busy.value = action.id
        viewModelScope.launch {
            try {
                // Each call gets a fresh key, so two taps are two distinct requests.
                val result = container.current().act(
                    ActionRequest(card.id, action.id, payload),
                    idempotencyKey = UUID.randomUUID().toString(),
                )
                // Adopt the refreshed card returned with the result.
                result.cards.firstOrNull { it.id == card.id }?.let { _card.value = it }
                    ?: load() // result carries no card (e.g. delete) — refresh
                // load() launches its own coroutine and returns at once, so the message and the
                // busy reset do not wait for the reload.
                _message.value = result.message ?: "Done"
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLog.w(TAG, "Action ${action.id} failed: ${e.message}")
                _message.value = messageOf(e)
            } finally {
                // Always cleared, so the buttons re-enable even after a failure.
                _busy.value = null
            }
        }
    }

    /**
     * StateFlow skips equal values, so the same text would not show again without this reset.
     */
    fun messageShown() { _message.value = null }

    private companion object {
        const val TAG = "Company"
        // Raw exception messages are developer strings — every failure is
        // routed through the single user-facing mapping.
        fun messageOf(e: Exception): String = e.userMessage()
    }
}
