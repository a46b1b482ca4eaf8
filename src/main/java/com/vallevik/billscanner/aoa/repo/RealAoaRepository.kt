/*
 * Wraps an AoaApi and an SseClient: plain calls go straight to the API, while events() turns the
 * server-sent stream into a Flow of FeedEvent that reconnects on its own. Each reconnect reopens
 * the stream with fresh auth headers and the last seen event id. It picks its wait from the
 * companion's backoffMs and attemptAfter. Frames are mapped by toFeedEvent, which drops anything
 * it cannot read. The reconnect counter, the one-refresh flag and the resume cursor live inside a
 * single collection of the flow, so each collector gets its own.
 */
package com.vallevik.billscanner.aoa.repo

import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.aoa.model.ActionRequest
import com.vallevik.billscanner.aoa.model.ActionResult
import com.vallevik.billscanner.aoa.model.Capabilities
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.Company
import com.vallevik.billscanner.aoa.model.DocumentAccepted
import com.vallevik.billscanner.aoa.model.FeedEvent
import com.vallevik.billscanner.aoa.model.FeedPage
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.model.Health
import com.vallevik.billscanner.aoa.model.Me
import com.vallevik.billscanner.aoa.net.AoaApi
import com.vallevik.billscanner.aoa.net.ApiException
import com.vallevik.billscanner.aoa.net.DocumentUpload
import com.vallevik.billscanner.aoa.net.SseClient
import com.vallevik.billscanner.aoa.net.SseMessage
import com.vallevik.billscanner.aoa.net.aoaJson
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * stableAfter is how long a connection must stay up before its failure resets the backoff counter;
 * it defaults to thirty seconds.
 */
class RealAoaRepository(
    private val api: AoaApi,
    private val sse: SseClient,
    private val stableAfter: Duration = STABLE_AFTER,
) : AoaRepository {

    /**
     * Each of these forwards to AoaApi unchanged, so any exception from the API reaches the caller
     * as is.
     */
    override suspend fun health(): Health = api.health()
    override suspend fun capabilities(): Capabilities = api.capabilities()
    override suspend fun me(): Me = api.me()
    override suspend fun companies(): List<Company> = api.companies()
    override suspend fun feed(query: FeedQuery): FeedPage = api.feed(query)
    override suspend fun act(request: ActionRequest, idempotencyKey: String): ActionResult = api.postAction(request, idempotencyKey)
    override suspend fun upload(upload: DocumentUpload, idempotencyKey: String): DocumentAccepted = api.createDocument(upload, idempotencyKey)
    override suspend fun imageModel(urlOrPath: String): Any = api.absolute(urlOrPath)
    override suspend fun fetchBytes(urlOrPath: String): ByteArray = api.getBytes(urlOrPath)

    /**
     * A cold flow that loops until the collecting coroutine is no longer active; a failure thrown
     * by the collector itself ends it instead of causing a reconnect.
     */
    override fun events(session: String): Flow<FeedEvent> = flow {
        // Counts consecutive short-lived attempts; it picks the delay before the next connect.
        var reconnect = 0
        var recovered = false // have we already answered one 401 for this logical stream
        var lastEventId: String? = null
        // Set while the collector handles an event, so its own failure passes the catch below.
        var downstream = false
        // If emit throws, downstream stays true, so the catch below rethrows instead of
        // reconnecting.
        suspend fun pass(event: FeedEvent) { downstream = true; emit(event); downstream = false }
        while (currentCoroutineContext().isActive) {
            // Marked before connecting, so a session's lifetime includes the time it took to open.
            val opened = TimeSource.Monotonic.markNow()
            try {
                val url = api.streamUrl(session)
                // lastEventId is null on the first connect; headers are read again on every
                // attempt, so a refreshed token is used.
                sse.messages(url, api.authHeaders(), lastEventId)
                    .collect { message ->
                        when (message) {
                            SseMessage.Open -> {
                                // A live connection allows one more token refresh on a later 401.
                                recovered = false
                                pass(FeedEvent.Connected)
                            }
                            is SseMessage.Frame -> {
                                // Resume cursor: a reconnect passes the last event id back.
                                message.id?.let { lastEventId = it }
                                message.toFeedEvent()?.let { pass(it) }
                            }
                        }
                    }
                // A close without a throw is logged at info level only.
                val lived = opened.elapsedNow()
                AppLog.i(TAG, "Stream closed by the server after $lived")
                // For example, a stream that lived 45 s resets the counter to 0, so the wait is 1
                // s and the counter becomes 1; one that lived 10 s at counter 2 waits 4 s and
                // becomes 3.
                reconnect = attemptAfter(reconnect, lived, stableAfter)
                pass(FeedEvent.Disconnected("The stream closed"))
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (e: Exception) {
                if (downstream) throw e
                // If the coroutine was cancelled while the failure arose, this throws instead of
                // scheduling a reconnect.
                currentCoroutineContext().ensureActive()
                if (e is ApiException && e.statusCode == 401 && !recovered) {
                    // An expired token: refresh once and reconnect immediately, without
                    // spending a backoff slot on it.
                    recovered = true
                    AppLog.i(TAG, "Stream refused the token; refreshing it once")
                    // continue skips both the delay and the counter increment. If the refresh
                    // returns null, the failure falls through to normal backoff. recovered is
                    // cleared only by a successful open, so a second 401 before then also takes
                    // the backoff path.
                    if (api.refreshToken() != null) continue
                }
                AppLog.w(TAG, "Stream dropped: ${e.message}")
                reconnect = attemptAfter(reconnect, opened.elapsedNow(), stableAfter)
                emit(FeedEvent.Disconnected(e.message))
            }
            // The wait is taken from the current count before it is raised for the next attempt.
            delay(backoffMs(reconnect))
            reconnect++
        }
    }

    /** Map one SSE frame onto a [FeedEvent]; null for frames that carry nothing to show. */
    internal fun SseMessage.Frame.toFeedEvent(): FeedEvent? {
        // Data that is not a JSON object yields null, so the frame is skipped.
        val body = runCatching { aoaJson.decodeFromString(JsonObject.serializer(), data) }
            .getOrNull() ?: return null
        // The SSE event name wins over a "type" field in the body.
        val type = event ?: body["type"]?.jsonPrimitive?.content ?: return null
        return when (type) {
            "CUSTOM" -> {
                // A CUSTOM frame without an object value carries nothing to map.
                val value = body["value"] as? JsonObject ?: return null
                when (body["name"]?.jsonPrimitive?.content) {
                    "card_created", "card_updated" -> runCatching {
                        aoaJson.decodeFromJsonElement(Card.serializer(), value)
                    }.onFailure {
                        // A card the models can't read is logged and dropped.
                        AppLog.w(TAG, "Unreadable card on the stream: ${it.message}")
                    }.getOrNull()?.let { FeedEvent.Upsert(it) }
                    "card_removed" -> value["id"]?.jsonPrimitive?.content
                        ?.let { FeedEvent.Removed(it) }
                    "import_updated" -> value["id"]?.jsonPrimitive?.content
                        ?.let { FeedEvent.ImportUpdated(it) }
                    "bill_reading" -> value["id"]?.jsonPrimitive?.content
                        ?.let {
                            // Null when the key is missing, not a primitive, or JSON null.
                            fun text(key: String): String? =
                                (value[key] as? JsonPrimitive)?.takeUnless { p -> p is JsonNull }?.content
                            // Only the id is required; the other fields are each null when absent.
                            FeedEvent.BillReading(
                                it,
                                text("document_id"),
                                text("status_word"),
                                text("position"),
                                text("label"),
                            )
                        }
                    "reset" -> FeedEvent.Reset
                    "typing" -> FeedEvent.AskTyping(
                        value["run_id"]?.jsonPrimitive?.contentOrNull,
                        value["message_id"]?.jsonPrimitive?.contentOrNull,
                    )
                    else -> null
                }
            }
            "TEXT_MESSAGE_CONTENT" -> {
                // A text delta without a message id or delta text is dropped.
                val id = body["message_id"]?.jsonPrimitive?.content ?: return null
                val delta = body["delta"]?.jsonPrimitive?.content ?: return null
                FeedEvent.AskTextDelta(id, delta)
            }
            "STEP_STARTED" -> {
                // The step name is required, while the run id may be null.
                val step = body["step_name"]?.jsonPrimitive?.content ?: return null
                FeedEvent.AskStep(
                    body["run_id"]?.jsonPrimitive?.contentOrNull,
                    step,
                )
            }
            else -> null
        }
    }

    /**
     * Both helpers depend only on their arguments; events() combines them to choose each reconnect
     * wait.
     */
    companion object {
        private const val TAG = "Stream"

        /** A connection that lived this long was not flapping; its failure starts fresh. */
        val STABLE_AFTER: Duration = Duration.parse("30s")

        /** Doubles from one second per attempt, capped at fifteen seconds. */
        fun backoffMs(attempt: Int): Long = when (attempt) {
            in Int.MIN_VALUE..0 -> 1_000L
            // Attempt 4 and above jump from 8 s straight to the 15 s cap, and negative attempts
            // get the 1 s floor.
            1 -> 2_000L
            2 -> 4_000L
            3 -> 8_000L
            else -> 15_000L
        }

        /** [attempt] after a session that lasted [lived]: reset only once it was stable. */
        fun attemptAfter(attempt: Int, lived: Duration, stableAfter: Duration = STABLE_AFTER): Int =
            if (lived >= stableAfter) 0 else attempt
    }
}
