package com.vallevik.billscanner.aoa.net

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/** The codec for everything the server sends: tolerant of fields and values the models don't know. */
val aoaJson: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    // An unknown enum value (a new action style) falls back to the property's default.
    coerceInputValues = true
}

/** One message of an event stream: the connection opened, or one dispatched frame. */
sealed interface SseMessage {
    data object Open : SseMessage
    data class Frame(val event: String?, val id: String?, val data: String) : SseMessage
}

/** A page to upload: the image itself and what the scan screen chose for it. */
class DocumentUpload(
    val bytes: ByteArray,
    val fileName: String,
    val mimeType: String = "image/jpeg",
    /** The scan session the page belongs to; pages of one session make one bill. */
    val sessionId: String? = null,
    val departmentId: String? = null,
    val projectId: String? = null,
    /** The payment choice, such as PAID or TO_BE_DECIDED. */
    val payment: String? = null,
    /** When the page was taken, in epoch milliseconds. */
    val capturedAt: Long? = null,
)

/** Runs the call without blocking; cancelling the coroutine cancels the call. */
suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { runCatching { cancel() } }
    enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) {
            cont.resume(response) { _, value, _ -> value.close() }
        }

        override fun onFailure(call: Call, e: IOException) {
            cont.resumeWithException(e)
        }
    })
}
