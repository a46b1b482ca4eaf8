package com.vallevik.billscanner.ui.ask

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.aoa.AoaContainer
import com.vallevik.billscanner.aoa.model.ActionRequest
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.ConversationBody
import com.vallevik.billscanner.aoa.model.FeedEvent
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.net.userMessage
import com.vallevik.billscanner.ui.BackTopBar
import com.vallevik.billscanner.ui.appContainer
import com.vallevik.billscanner.ui.cards.bodyOrNull
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The card type of a conversation with the server; its "ask" action takes a `question`. */
const val CONVERSATION_CARD_TYPE = "conversation"
private const val ASK_ACTION = "ask"
private const val QUESTION_KEY = "question"

/** Tests find the question field by this tag. */
const val ASK_INPUT_TAG = "ask-input"

/** A bill the answer names, as `[label](bill:REF)`. */
private val BILL_LINK = Regex("""\[([^\]]+)]\(bill:([^)\s]+)\)""")

/**
 * One question and its answer: the steps the server went through, the answer text as it streams
 * in (or as the action's reply when nothing streamed), and the bills it names.
 */
data class AskTurn(
    val question: String,
    val steps: List<String> = emptyList(),
    val streamed: String = "",
    val reply: String? = null,
    /** Bills named alongside the answer: label to reference. */
    val cards: List<Pair<String, String>> = emptyList(),
    val failed: String? = null,
    /** The stream's run and message ids of this answer, as its events name them. */
    val streamIds: Set<String> = emptySet(),
    val typing: Boolean = false,
) {
    /** The answer with each bill link shown as its label. */
    val answer: String get() = streamed.ifEmpty { reply.orEmpty() }.replace(BILL_LINK) { it.groupValues[1] }

    /** Every bill the answer links or the reply brought, once each. */
    val bills: List<Pair<String, String>>
        get() = (BILL_LINK.findAll(streamed.ifEmpty { reply.orEmpty() }).map { it.groupValues[1] to it.groupValues[2] }.toList() + cards)
            .distinctBy { it.second }
}

/**
 * Asks the server about the books through the conversation card's "ask" action and follows the
 * answer on the live stream: steps, typing, and the text as it arrives.
 */
class AskViewModel(private val aoa: AoaContainer) : ViewModel() {
    private val _conversation = MutableStateFlow<Card?>(null)
    val conversation: StateFlow<Card?> = _conversation.asStateFlow()
    private val _turns = MutableStateFlow<List<AskTurn>>(emptyList())
    val turns: StateFlow<List<AskTurn>> = _turns.asStateFlow()
    private val _asking = MutableStateFlow(false)
    val asking: StateFlow<Boolean> = _asking.asStateFlow()

    init {
        viewModelScope.launch { loadConversation() }
        viewModelScope.launch {
            aoa.events.collect { event ->
                // A question may be asked while the last answer still streams: each event goes to its ids' turn.
                when (event) {
                    is FeedEvent.AskStep -> updateStreamed(event.runId) { it.copy(steps = it.steps + event.stepName) }
                    is FeedEvent.AskTyping -> updateStreamed(event.runId, event.messageId) { it.copy(typing = true) }
                    is FeedEvent.AskTextDelta -> updateStreamed(event.messageId) { it.copy(typing = false, streamed = it.streamed + event.delta) }
                    else -> Unit
                }
            }
        }
    }

    private fun updateLast(change: (AskTurn) -> AskTurn) {
        _turns.update { list -> if (list.isEmpty()) list else list.dropLast(1) + change(list.last()) }
    }

    /**
     * Changes the turn whose answer the stream's [ids] belong to: the turn that holds one of them,
     * else the first one not yet answering, as the server answers in the order asked.
     */
    private fun updateStreamed(vararg ids: String?, change: (AskTurn) -> AskTurn) {
        val named = ids.filterNotNull().toSet()
        _turns.update { list ->
            val i = list.indexOfFirst { it.streamIds.any(named::contains) }.takeIf { it >= 0 }
                ?: list.indexOfFirst { it.streamIds.isEmpty() && it.failed == null }
            if (i < 0) list else list.toMutableList().apply { this[i] = change(this[i].copy(streamIds = this[i].streamIds + named)) }
        }
    }

    private suspend fun loadConversation(): Card? = try {
        aoa.current().feed(FeedQuery(types = listOf(CONVERSATION_CARD_TYPE), windowSize = 1)).cards.firstOrNull()
            .also { _conversation.value = it }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppLog.w(TAG, "Conversation fetch failed: ${e.message}")
        null
    }

    fun ask(question: String) {
        val q = question.trim()
        if (q.isEmpty() || _asking.value) return
        _asking.value = true
        _turns.update { it + AskTurn(q) }
        viewModelScope.launch {
            try {
                val conversation = _conversation.value ?: loadConversation()
                val action = conversation?.actions?.firstOrNull { it.id == ASK_ACTION && !it.disabled }
                if (conversation == null || action == null) {
                    updateLast { it.copy(failed = "Asking isn't available for this company.") }
                    return@launch
                }
                val result = aoa.current().act(
                    ActionRequest(conversation.id, action.id, JsonObject(mapOf(QUESTION_KEY to JsonPrimitive(q)))),
                    UUID.randomUUID().toString(),
                )
                result.cards.firstOrNull { it.type == CONVERSATION_CARD_TYPE }?.let { _conversation.value = it }
                val bills = result.cards.filter { it.type == "bill_summary" }
                    .map { it.title.ifBlank { "Bill" } to it.id.removePrefix("bill_summary:") }
                updateLast { it.copy(reply = result.message, cards = bills) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLog.w(TAG, "Ask failed: ${e.message}")
                updateLast { it.copy(failed = userMessage(e)) }
            } finally {
                _asking.value = false
            }
        }
    }

    private companion object {
        const val TAG = "Ask"
    }
}

/** Ask a question about the books and see the answer come in; a bill it names opens by its reference. */
@Composable
fun AskScreen(onBack: () -> Unit, onAskBill: (String) -> Unit) {
    val container = appContainer()
    val vm: AskViewModel = viewModel { AskViewModel(container.aoa) }
    val conversation by vm.conversation.collectAsStateWithLifecycle()
    val turns by vm.turns.collectAsStateWithLifecycle()
    val asking by vm.asking.collectAsStateWithLifecycle()
    var question by rememberSaveable { mutableStateOf("") }
    val list = rememberLazyListState()
    LaunchedEffect(turns.size, turns.lastOrNull()?.answer?.length) {
        if (turns.isNotEmpty()) list.animateScrollToItem(turns.size - 1)
    }
    val body = conversation?.bodyOrNull(ConversationBody.serializer())
    val send = {
        vm.ask(question)
        question = ""
    }

    Scaffold(topBar = { BackTopBar(body?.title?.takeIf { it.isNotBlank() } ?: "Ask", onBack) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            LazyColumn(
                state = list,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (turns.isEmpty()) {
                    item {
                        Text(
                            "Ask about your bills, such as what was spent on transport last month.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                items(turns) { turn -> TurnView(turn, onAskBill) }
            }
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = question,
                    onValueChange = { question = it },
                    modifier = Modifier.weight(1f).testTag(ASK_INPUT_TAG),
                    placeholder = { Text("Ask a question") },
                    enabled = !asking,
                )
                IconButton(onClick = send, enabled = !asking && question.isNotBlank()) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Ask")
                }
            }
        }
    }
}

@Composable
private fun TurnView(turn: AskTurn, onAskBill: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.primaryContainer,
            modifier = Modifier.align(Alignment.End),
        ) {
            Text(turn.question, modifier = Modifier.padding(12.dp))
        }
        turn.steps.lastOrNull()?.let {
            Text(it, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        when {
            turn.failed != null -> Text(turn.failed, color = MaterialTheme.colorScheme.error)
            turn.answer.isNotEmpty() -> Text(turn.answer, style = MaterialTheme.typography.bodyLarge)
            else -> Text(if (turn.typing) "Typing…" else "Thinking…", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        turn.bills.forEach { (label, ref) ->
            OutlinedButton(onClick = { onAskBill(ref) }) { Text("Open $label") }
        }
    }
}
