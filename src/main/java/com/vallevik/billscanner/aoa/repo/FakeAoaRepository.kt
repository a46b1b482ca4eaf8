/*
 * Serves a working demo of the server from JSON that `load` returns, parsed once on the first call
 * that needs it. Each call that reads or changes the cards holds `lock`, calls `demo()` to make
 * sure the data is loaded, then filters or edits the in-memory `cards` list. Actions and uploads
 * send each changed card as an `Upsert` or `Removed` event on `changes`, which `events` exposes.
 * Actions are remembered by idempotency key, so a repeat returns the first result, and feed paging
 * uses a numeric offset as its cursor.
 */
package com.vallevik.billscanner.aoa.repo

import com.vallevik.billscanner.aoa.model.ActionRequest
import com.vallevik.billscanner.aoa.model.ActionStyle
import com.vallevik.billscanner.aoa.model.ActionResult
import com.vallevik.billscanner.aoa.model.Capabilities
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.aoa.model.Company
import com.vallevik.billscanner.aoa.model.DocumentAccepted
import com.vallevik.billscanner.aoa.model.FeedEvent
import com.vallevik.billscanner.aoa.model.FeedPage
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.model.Health
import com.vallevik.billscanner.aoa.model.Me
import com.vallevik.billscanner.aoa.net.DocumentUpload
import com.vallevik.billscanner.aoa.net.aoaJson
import java.io.FileNotFoundException
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * The demo server: cards, user and companies from the feed JSON [load] returns, kept in memory.
 * Queries are answered from those cards and the common actions change them, so the app can be
 * tried without a server. Changes are also sent on [events].
 */
class FakeAoaRepository(private val load: () -> String) : AoaRepository {

    /**
     * The shape of the demo JSON; every key has a default, so a file that leaves any of them out
     * still loads.
     */
    @Serializable
    private data class Demo(
        val me: Me = Me(userId = "demo"),
        val companies: List<Company> = emptyList(),
        val capabilities: Capabilities = Capabilities(),
        @SerialName("filter_options") val filterOptions: Map<String, List<Map<String, String>>>? = null,
        val cards: List<Card> = emptyList(),
    )

    private val lock = Mutex()
    /**
     * Null until the first load; read and written only under `lock`.
     */
    private var demo: Demo? = null
    /**
     * The live cards, seeded from the demo data and then edited in place by actions and uploads.
     */
    private val cards = mutableListOf<Card>()
    /**
     * Idempotency key to the result of the first run with that key; entries are never removed.
     */
    private val done = mutableMapOf<String, ActionResult>()
    /**
     * There is no replay, so a collector sees only events emitted after it starts; `tryEmit` never
     * suspends while the lock is held, and when the 64 buffered events are full the new event is
     * not sent.
     */
    private val changes = MutableSharedFlow<FeedEvent>(extraBufferCapacity = 64)

    /** The demo data, read once on first use. */
    private suspend fun demo(): Demo = demo ?: withContext(Dispatchers.IO) {
        // `also` is attached to the load itself, so the cards are added once; `demo()` does not
        // take `lock`, because callers already hold it and the mutex is not re-entrant.
        aoaJson.decodeFromString(Demo.serializer(), load())
    }.also { demo = it; cards.addAll(it.cards) }

    /**
     * Answers without loading the demo data.
     */
    override suspend fun health(): Health = Health(status = "ok", version = "demo")
    override suspend fun capabilities(): Capabilities = lock.withLock { demo().capabilities }
    override suspend fun me(): Me = lock.withLock { demo().me }
    override suspend fun companies(): List<Company> = lock.withLock { demo().companies }

    override suspend fun feed(query: FeedQuery): FeedPage = lock.withLock {
        // Filter options are returned only when the query names card types.
        val options = demo().filterOptions
        // Trimmed and lowercased; blank text becomes null, which means no text search.
        val words = query.query?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        // `ask` keeps only the card whose id equals it exactly.
        val found = cards.asSequence()
            .filter { query.types.isEmpty() || it.type in query.types }
            .filter { query.cardId == null || it.id == query.cardId }
            .filter { query.ask == null || it.id == query.ask }
            .mapNotNull { it.narrowed(words, query.filters) }
        // The cursor is the offset of the next card.
        val from = query.cursor?.toIntOrNull() ?: 0
        // A cursor that is not a number counts as offset 0.
        val all = found.toList()
        val page = all.drop(from).take(query.windowSize)
        // Example: 120 matches and a window of 50 give cursor "50" and then "100"; the page from
        // 100 holds 20 cards, and 120 is not below 120, so the cursor is null.
        val next = (from + page.size).takeIf { it < all.size }?.toString()
        FeedPage(cards = page, filterOptions = options.takeIf { query.types.isNotEmpty() }, nextCursor = next)
    }

    override suspend fun act(request: ActionRequest, idempotencyKey: String): ActionResult = lock.withLock {
        demo()
        // A repeated key returns the stored result before any card is touched.
        done[idempotencyKey]?.let { return@withLock it }
        // A batch names its cards under card_ids: the action runs on each of them.
        val ids = (request.payload?.get("card_ids") as? JsonArray)?.map { (it as JsonPrimitive).content } ?: listOf(request.cardId)
        // `card_ids` is taken out so the list of targets is not merged into each card's body.
        val payload = request.payload?.let { JsonObject(it - "card_ids") }
        val changed = ids.mapNotNull { id ->
            val card = cards.firstOrNull { it.id == id } ?: throw NoSuchElementException("No card $id")
            // The index is found before `after` runs so that this slot can be replaced or removed.
            val index = cards.indexOf(card)
            card.after(request.action, payload).also { updated ->
                if (updated == null) {
                    cards.removeAt(index)
                    changes.tryEmit(FeedEvent.Removed(card.id))
                } else {
                    cards[index] = updated
                    changes.tryEmit(FeedEvent.Upsert(updated))
                }
            }
        }
        // Stored only after every card succeeded, so a retry with the same key after a failure
        // runs again.
        ActionResult(message = "Done", cards = changed).also { done[idempotencyKey] = it }
    }

    /** Takes the page as a new document and shows its bill as being read. */
    override suspend fun upload(upload: DocumentUpload, idempotencyKey: String): DocumentAccepted = lock.withLock {
        demo()
        // The id comes from the first 8 characters of the key, so a repeated key reaches the same
        // card, and the `none` check keeps it from being added twice.
        val id = "demo-" + idempotencyKey.take(8)
        val cardId = "bill_summary:$id"
        if (cards.none { it.id == cardId }) {
            val now = Instant.now().toString()
            val card = Card(
                id = cardId, type = "bill_summary", title = "New bill", stage = "READING",
                createdAt = now, updatedAt = now,
                body = JsonObject(mapOf("document_id" to JsonPrimitive(id), "status_word" to JsonPrimitive("Reading"))),
            ).let { it.copy(actions = it.actionsFor("READING")) }
            // Index 0 puts the new bill first in the feed.
            cards.add(0, card)
            changes.tryEmit(FeedEvent.Upsert(card))
        }
        DocumentAccepted(documentId = id, cardId = cardId)
    }

    /**
     * The session is ignored: every collector shares the same stream of changes.
     */
    override fun events(session: String): Flow<FeedEvent> = changes.asSharedFlow()

    /**
     * Fetching always fails, since the demo has no stored documents.
     */
    override suspend fun fetchBytes(urlOrPath: String): ByteArray =
        throw FileNotFoundException("The demo has no document at $urlOrPath")

    /**
     * The link itself is handed to the image loader unchanged.
     */
    override suspend fun imageModel(urlOrPath: String): Any = urlOrPath

    /**
     * The card as a search for [words] and [filters] shows it, or null when it doesn't match. A
     * list card (people, departments, …) keeps only the rows that match.
     */
    private fun Card.narrowed(words: String?, filters: List<String>): Card? {
        // Text matches as a substring of all values of the record joined with spaces, and every
        // filter must hold.
        fun JsonObject.fits() = (words == null || words().contains(words)) && filters.all { matches(it) }
        if (words == null && filters.isEmpty()) return this
        // A list card keeps its rows in an array under a key equal to its type, for example
        // `body["people"]` for type `people`; such a card stays in the feed even when no row
        // matches.
        val rows = body[type] as? JsonArray
        if (rows != null) return copy(body = JsonObject(body + (type to JsonArray(rows.filter { (it as? JsonObject)?.fits() == true }))))
        // Title and subtitle are added so that text search also finds them.
        return takeIf { JsonObject(body + ("title" to JsonPrimitive(title)) + ("subtitle" to JsonPrimitive(subtitle.orEmpty()))).fits() }
    }

    private fun JsonElement.words(): String = when (this) {
        is JsonPrimitive -> content.lowercase()
        is JsonArray -> joinToString(" ") { it.words() }
        is JsonObject -> values.joinToString(" ") { it.words() }
    }

    /**
     * A filter `key:value` holds when the record's `key` is that value or a list holding it;
     * `key:yes` / `key:no` ask whether the key is there at all (not null or false).
     */
    private fun JsonObject.matches(filter: String): Boolean {
        val key = filter.substringBefore(':')
        val value = filter.substringAfter(':', "")
        // A null or `false` value counts as absent, so `key:no` holds for it.
        val field = this[key]?.takeUnless { it is JsonNull || (it as? JsonPrimitive)?.booleanOrNull == false }
        return when {
            // A list field decides here and does not reach the `yes`/`no` cases, so `tags:yes` is
            // false for a list without `yes`.
            field is JsonArray -> field.any { (it as? JsonPrimitive)?.content.equals(value, ignoreCase = true) }
            field is JsonPrimitive && field.content.equals(value, ignoreCase = true) -> true
            // Example: `access:yes` against `"access": true` gives content `true`, which is not
            // `yes`, so the field being there decides it.
            value == "yes" -> field != null
            value == "no" -> field == null
            else -> false
        }
    }

    /** The card after [action]; null when the action takes it out of the feed. */
    private fun Card.after(action: String, payload: JsonObject?): Card? {
        val now = Instant.now().toString()
        // For a form card, a field takes the payload value stored under its `name`; any other card
        // has the payload keys written over its body.
        val body = when {
            payload == null -> body
            // A form card keeps its answers in its fields' values.
            body["fields"] is JsonArray -> JsonObject(body + ("fields" to JsonArray((body["fields"] as JsonArray).map { f ->
                val name = ((f as? JsonObject)?.get("name") as? JsonPrimitive)?.content
                // Non-primitive answers are skipped, and a field with no name is looked up under
                // the empty key.
                val answer = payload[name ?: ""] as? JsonPrimitive
                if (answer == null) f else JsonObject(f as JsonObject + ("value" to JsonPrimitive(answer.content)))
            })))
            else -> JsonObject(body + payload)
        }
        // Recomputes the buttons so they fit the new stage.
        fun moved(stage: String?, status: String?) =
            copy(stage = stage, status = status, body = body, actions = actionsFor(stage), updatedAt = now)
        // For a bill, check, confirm and save move it to review; other cards take the payload's
        // `name` as their new title. Unknown actions only store the body.
        return when (action) {
            // A rename names the card anew, as on the server.
            "check", "confirm", "save" -> if (type == "bill_summary") moved("NEEDS_REVIEW", null)
                else copy(title = (payload?.get("name") as? JsonPrimitive)?.content ?: title, body = body, updatedAt = now)
            "approve" -> moved("APPROVED", "APPROVED")
            "reject" -> moved("REJECTED", "REJECTED")
            "retry" -> moved("READING", null)
            "cancel" -> moved("READ_FAILED", null)
                .copy(body = JsonObject(body + ("read_failed" to JsonObject(mapOf("stopped" to JsonPrimitive(now))))))
            "accept", "decline", "dismiss", "delete", "remove" -> null
            else -> copy(body = body, updatedAt = now)
        }
    }

    /** The demo's actions for a bill at [stage]. */
    private fun Card.actionsFor(stage: String?): List<CardAction> {
        // Only bills get stage-driven actions; other cards keep their own.
        if (type != "bill_summary") return actions
        val ids = when (stage) {
            "READING" -> listOf("cancel")
            "READ_FAILED" -> listOf("retry", "delete")
            "TO_CHECK" -> listOf("check", "reject")
            "NEEDS_REVIEW" -> listOf("approve", "reject")
            else -> emptyList()
        }
        // `first` throws for an id missing from `DEMO_ACTIONS`; stages not listed, such as
        // APPROVED, get no actions.
        return ids.map { id -> DEMO_ACTIONS.first { it.id == id } }
    }

    private companion object {
        /**
         * Check and approve are primary, delete and reject destructive, and the rest secondary.
         */
        val DEMO_ACTIONS = listOf("cancel" to "Stop reading", "retry" to "Read again", "delete" to "Delete",
            "check" to "Checked", "approve" to "Approve", "reject" to "Reject").map { (id, label) ->
            CardAction(
                id = id, label = label,
                actionStyle = when (id) {
                    "check", "approve" -> ActionStyle.PRIMARY
                    "delete", "reject" -> ActionStyle.DESTRUCTIVE
                    else -> ActionStyle.SECONDARY
                },
            )
        }
    }
}
