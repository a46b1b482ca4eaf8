package com.vallevik.billscanner.aoa.net

import com.vallevik.billscanner.aoa.model.ActionRequest
import com.vallevik.billscanner.aoa.model.ActionResult
import com.vallevik.billscanner.aoa.model.Capabilities
import com.vallevik.billscanner.aoa.model.Company
import com.vallevik.billscanner.aoa.model.DocumentAccepted
import com.vallevik.billscanner.aoa.model.FeedPage
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.model.Health
import com.vallevik.billscanner.aoa.model.Me
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The company server's HTTP API (see tools/AOA_API.md for the wire). Every call carries the bearer
 * token and the chosen company; a call refused with 401 is retried once with a refreshed token.
 */
class AoaApi(
    private val client: OkHttpClient,
    private val session: SessionProvider,
) {
    suspend fun health(): Health = get("health", Health.serializer())

    suspend fun capabilities(): Capabilities = get("capabilities", Capabilities.serializer())

    suspend fun me(): Me = get("me", Me.serializer())

    suspend fun companies(): List<Company> = get("companies", ListSerializer(Company.serializer()))

    suspend fun feed(query: FeedQuery): FeedPage = get("feed", FeedPage.serializer()) {
        if (query.types.isNotEmpty()) addQueryParameter("types", query.types.joinToString(","))
        query.cardId?.let { addQueryParameter("card_id", it) }
        addQueryParameter("window", query.windowSize.toString())
        query.query?.takeIf { it.isNotBlank() }?.let { addQueryParameter("q", it) }
        query.filters.forEach { addQueryParameter("filter", it) }
        query.ask?.let { addQueryParameter("ask", it) }
        query.cursor?.let { addQueryParameter("cursor", it) }
    }

    suspend fun postAction(request: ActionRequest, idempotencyKey: String): ActionResult {
        val body = aoaJson.encodeToString(ActionRequest.serializer(), request).toRequestBody(JSON)
        return call(ActionResult.serializer()) {
            Request.Builder().url(url("actions")).post(body).header(IDEMPOTENCY_HEADER, idempotencyKey)
        }
    }

    /** Uploads one page as multipart form data: the `file` part and one text part per choice made. */
    suspend fun createDocument(upload: DocumentUpload, idempotencyKey: String): DocumentAccepted {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", upload.fileName, upload.bytes.toRequestBody(upload.mimeType.toMediaType()))
            .apply {
                upload.sessionId?.let { addFormDataPart("session_id", it) }
                upload.departmentId?.let { addFormDataPart("department_id", it) }
                upload.projectId?.let { addFormDataPart("project_id", it) }
                upload.payment?.let { addFormDataPart("payment", it) }
                upload.capturedAt?.let { addFormDataPart("captured_at", it.toString()) }
            }
            .build()
        return call(DocumentAccepted.serializer()) {
            Request.Builder().url(url("documents")).post(body).header(IDEMPOTENCY_HEADER, idempotencyKey)
        }
    }

    /** [urlOrPath] as a full URL: server paths such as `/documents/x/image` are put under the base URL. */
    suspend fun absolute(urlOrPath: String): String =
        if (urlOrPath.startsWith("http://") || urlOrPath.startsWith("https://")) urlOrPath
        else session.baseUrl().trimEnd('/') + "/" + urlOrPath.trimStart('/')

    /** The raw bytes behind a link, such as a source document. */
    suspend fun getBytes(urlOrPath: String): ByteArray =
        execute({ Request.Builder().url(absolute(urlOrPath)) }) { it.bytes() }

    /** The event stream for the stream session [session]. */
    suspend fun streamUrl(session: String): String =
        url("events").newBuilder().addQueryParameter("session", session).build().toString()

    /** The token and company headers, as the event stream sends them. */
    suspend fun authHeaders(): Map<String, String> = buildMap {
        session.token()?.let { put("Authorization", "Bearer $it") }
        session.companyId()?.let { put(COMPANY_HEADER, it) }
    }

    suspend fun refreshToken(): String? = session.refreshToken()

    private suspend fun url(path: String): HttpUrl = absolute(path).toHttpUrl()

    private suspend fun <T> get(
        path: String,
        reader: DeserializationStrategy<T>,
        params: HttpUrl.Builder.() -> Unit = {},
    ): T = call(reader) { Request.Builder().url(url(path).newBuilder().apply(params).build()) }

    /** Runs the request [build] makes and decodes the JSON answer with [reader]. */
    private suspend fun <T> call(reader: DeserializationStrategy<T>, build: suspend () -> Request.Builder): T =
        execute({ build().header("Accept", "application/json") }) { aoaJson.decodeFromString(reader, it.string()) }

    /**
     * Runs the request with the current headers; on a 401 the token is refreshed once and the
     * request sent again. Any other failure status becomes an [ApiException].
     */
    private suspend fun <T> execute(
        request: suspend () -> Request.Builder,
        read: (okhttp3.ResponseBody) -> T,
    ): T {
        var refreshed = false
        while (true) {
            val builder = request()
            authHeaders().forEach { (k, v) -> builder.header(k, v) }
            val response = client.newCall(builder.build()).await()
            response.use {
                if (it.code == 401 && !refreshed) {
                    refreshed = true
                    if (session.refreshToken() != null) return@use
                }
                if (!it.isSuccessful) {
                    val body = withContext(Dispatchers.IO) { runCatching { it.body.string() }.getOrNull() }
                    throw ApiException.from(it, body)
                }
                return withContext(Dispatchers.IO) { read(it.body) }
            }
        }
    }

    companion object {
        /** The header naming the company a call is made for. */
        const val COMPANY_HEADER = "X-Company-Id"
        /** The header that makes a repeated POST answer the first one's result instead of acting twice. */
        const val IDEMPOTENCY_HEADER = "Idempotency-Key"
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
