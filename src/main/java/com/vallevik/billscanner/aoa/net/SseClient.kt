package com.vallevik.billscanner.aoa.net

import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.BufferedSource

/**
 * Minimal `text/event-stream` client.
 *
 * Reads the response body line by line and emits [SseMessage.Open] once the
 * server answers successfully, then one [SseMessage.Frame] per dispatched event.
 * Unknown fields are ignored.
 */
class SseClient(
    client: OkHttpClient,
    private val silenceLimitMs: Long = SILENCE_LIMIT_MS,
) {
    /**
     * Streaming reads must not time out: 0 is OkHttp's "no timeout". Silence on
     * the stream is policed by the watchdog in [messages] instead.
     */
    private val streamingClient: OkHttpClient = client.newBuilder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Opens the stream and emits its messages.
     *
     * The read below is blocking IO that ignores `Job.cancel()`, so a watchdog
     * cancels `call` from outside when nothing has been heard for
     * [silenceLimitMs]; in that case the flow throws an [IOException].
     */
    fun messages(url: String, headers: Map<String, String>, lastEventId: String?): Flow<SseMessage> = channelFlow {
        val request = Request.Builder()
            .url(url)
            .header("Accept", "text/event-stream")
            .header("Cache-Control", "no-cache")
            .apply { headers.forEach { (k, v) -> header(k, v) } }
            .apply { if (lastEventId != null) header("Last-Event-ID", lastEventId) }
            .build()

        val call = streamingClient.newCall(request)
        val lastSignOfLife = AtomicLong(System.currentTimeMillis())
        // Only the watchdog writes this, so it tells whether the stream was
        // cancelled for silence.
        val silentStream = AtomicBoolean(false)

        // Runs on IO because the read blocks a thread.
        val reader = launch(Dispatchers.IO) {
            try {
                this@channelFlow.read(call, lastSignOfLife)
            } catch (e: IOException) {
                // An IOException from a call nobody cancelled is a real failure and
                // must propagate; one caused by cancelling the call is expected.
                if (!call.isCanceled()) throw e
            }
        }
        val watchdog = launch {
            do {
                // At most every 5 s but at least three checks per limit: the default 45 s limit
                // gives 5 s, so silence is noticed 45 to 50 s after the last line. A 9 s limit
                // gives 3 s.
                delay(SILENCE_CHECK_MS.coerceAtMost(silenceLimitMs / 3))
            } while (System.currentTimeMillis() - lastSignOfLife.get() <= silenceLimitMs)
            // Set before cancelling, so the flag is already true when the reader ends and the
            // check after join runs.
            silentStream.set(true)
            call.cancel()
        }
        try {
            reader.join()
            if (silentStream.get()) {
                throw IOException("No keep-alive from the server for ${silenceLimitMs / 1_000} s")
            }
        } finally {
            watchdog.cancel()
            // Also runs when the collector cancels. Cancelling the call unblocks a reader stuck in
            // a read.
            call.cancel()
        }
    }

    /** Executes [call] and parses its body into messages sent to this scope.
     *  Every line read bumps [lastSignOfLife]. */
    private suspend fun ProducerScope<SseMessage>.read(
        call: Call,
        lastSignOfLife: AtomicLong,
    ) {
        call.await().use { response ->
            if (!response.isSuccessful) {
                // A failure while reading the error body must not hide the HTTP status, so it
                // becomes null.
                val body = runCatching { response.body.string() }.getOrNull()
                throw ApiException.from(response, body)
            }
            send(SseMessage.Open)
            val source = response.body.source()

            var event: String? = null
            // The last seen id is kept across frames.
            var id: String? = null
            val data = StringBuilder()

            while (true) {
                // Only stops between lines. A read already blocked is ended by cancelling the
                // call.
                coroutineContext.ensureActive()
                // End of stream stops the loop. Data not yet followed by a blank line is never
                // emitted.
                val line = source.readLineOrNull() ?: break
                // Any line counts, including ":" keep-alive comments, so comment-only traffic
                // keeps the stream alive.
                lastSignOfLife.set(System.currentTimeMillis())
                when {
                    // Blank line → dispatch the accumulated frame.
                    line.isEmpty() -> {
                        // A frame with no data lines sends nothing, but its event name is still
                        // cleared.
                        if (data.isNotEmpty()) {
                            send(
                                SseMessage.Frame(
                                    event = event,
                                    id = id,
                                    data = data.toString(),
                                ),
                            )
                        }
                        // The event name lasts one frame, while id carries over.
                        event = null
                        data.setLength(0)
                    }
                    // Comment / keep-alive.
                    line.startsWith(":") -> Unit
                    line.startsWith("event:") -> event = line.removePrefix("event:").trim()
                    line.startsWith("id:") -> id = line.removePrefix("id:").trim()
                    line.startsWith("data:") -> {
                        // Per spec: multiple data: lines join with "\n".
                        if (data.isNotEmpty()) data.append('\n')
                        // Only one leading space is stripped: "data:  x" keeps " x".
                        data.append(line.removePrefix("data:").removePrefix(" "))
                    }
                    else -> Unit // unknown field — ignore per spec
                }
            }
        }
    }
}

/** How often the watchdog checks the silence clock. */
private const val SILENCE_CHECK_MS = 5_000L

/** How long the stream may stay silent before it is abandoned. */
const val SILENCE_LIMIT_MS = 45_000L

/** Reads one line, or null at the end of the stream. */
internal fun BufferedSource.readLineOrNull(): String? = readUtf8Line()
