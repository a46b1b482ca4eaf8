// Stands in for: the company's server (the REST API and the text/event-stream that the app's AoaApi
// and SseClient speak, as tools/AOA_API.md describes them), on a free loopback port.
package com.vallevik.billscanner.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.vallevik.billscanner.aoa.model.ActionRequest
import com.vallevik.billscanner.aoa.model.ActionStyle
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardAction
import com.vallevik.billscanner.aoa.net.aoaJson
import com.vallevik.billscanner.stubs.StubAccounts.Companion.ACME
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A small working company server: the user behind the bearer token ([StubAccounts]; others get
 * 401), the company named by `X-Company-Id` (403 when not a member), feed queries, card actions,
 * page uploads that become bills and are read, the pages and export files served back, and the event stream.
 * State is in memory, seeded by [StubCompany.seed]. Tests start it, point the app's settings at
 * [baseUrl], and may look at or change cards ([card], [change]) as another user would.
 */
class AoaServerStub(val accounts: StubAccounts = StubAccounts()) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val pool = daemons("aoa-stub")

    /** Runs the readings of uploaded bills, one step at a time. */
    internal val reader = Executors.newSingleThreadScheduledExecutor { Thread(it, "aoa-stub-reader").apply { isDaemon = true } }
    private val documentSeq = AtomicInteger(StubCompany.SEEDED_DOCUMENTS)

    val baseUrl: String = "http://${http.address.address.hostAddress}:${http.address.port}"
    /** The companies by id. */
    val companies: Map<String, StubCompany> = StubCompany.seed(this)
    /** Pause between the steps of a reading (three steps, then the result). */
    @Volatile var readStepMs = 300L
    /** When set, the next call of any kind is answered with this status, once (the app's error paths). */
    @Volatile var failNext: Int? = null

    private val answered = HashMap<String, Pair<Int, JsonElement>>()
    private class Stream(val company: String, val queue: LinkedBlockingQueue<String> = LinkedBlockingQueue())
    private class Frame(val id: Long, val company: String, val text: String)
    private val streams = CopyOnWriteArrayList<Stream>()
    private val history = ArrayDeque<Frame>()
    private var eventSeq = 0L

    fun start() = apply {
        http.executor = pool
        http.createContext("/") { handle(it) }
        http.start()
    }

    fun stop() {
        dropStreams()
        http.stop(0)
        reader.shutdownNow()
        pool.shutdownNow()
    }

    /** Ends every open event stream, as a restarting server would; the app reconnects. */
    fun dropStreams() = streams.forEach { it.queue.offer(CLOSE) }

    /** A card as the app would get it now. */
    fun card(cardId: String, company: String = ACME): Card? = companies.getValue(company).card(cardId)

    /** Changes a stored card as someone else would, and tells the company's streams. */
    fun change(cardId: String, company: String = ACME, edit: (Card) -> Card): Card =
        companies.getValue(company).change(cardId, edit)

    internal fun nextDocumentId() = "d" + documentSeq.incrementAndGet()

    /** Sends one CUSTOM frame to the company's streams and keeps it for Last-Event-ID resumes. */
    internal fun emit(company: String, name: String, value: JsonElement) = emit(company, obj("type" to "CUSTOM", "name" to name, "value" to value))

    /** Sends one frame named by its data's type (CUSTOM, or an Ask run's STEP_STARTED and TEXT_MESSAGE_CONTENT). */
    internal fun emit(company: String, data: JsonObject) = synchronized(history) {
        val id = ++eventSeq
        val text = "id: $id\nevent: ${(data["type"] as JsonPrimitive).content}\ndata: $data\n\n"
        history.addLast(Frame(id, company, text))
        if (history.size > 500) history.removeFirst()
        streams.filter { it.company == company }.forEach { it.queue.offer(text) }
    }

    private fun handle(ex: HttpExchange) {
        try {
            failNext?.let { failNext = null; throw Refusal(it, "failed_on_purpose", "The server failed this call on purpose.") }
            route(ex)
        } catch (r: Refusal) {
            send(ex, r.status, obj("error" to r.code, "message" to r.message))
        } catch (e: Exception) {
            runCatching { send(ex, 500, obj("error" to "server_error", "message" to e.toString())) }
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path.trimEnd('/')
        val get = ex.requestMethod == "GET"
        if (get && path == "/health") return send(ex, 200, obj("status" to "ok", "version" to "stub-1"))
        val user = accounts.user(ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim())
            ?: throw Refusal(401, "unauthorized", "Sign in again.")
        val image = Regex("/documents/([^/]+)/image").matchEntire(path)
        val export = Regex("/exports/([^/]+)").matchEntire(path)
        when {
            get && path == "/capabilities" ->
                send(ex, 200, obj("features" to listOf("feed", "actions", "documents", "events"), "api_version" to "1"))
            get && path == "/me" -> send(ex, 200, obj("user_id" to user.id, "name" to user.name, "email" to user.email))
            get && path == "/companies" -> send(ex, 200, JsonArray(user.memberships.mapNotNull { (id, role) ->
                companies[id]?.let { obj("id" to id, "name" to it.name, "role" to role) }
            }))
            get && image != null -> image(ex, user, image.groupValues[1])
            get && export != null -> {
                val company = companies[ex.requestHeaders.getFirst(COMPANY)]?.takeIf { it.id in user.memberships }
                    ?: throw Refusal(403, "not_a_member", "You are not a member of this company.")
                val bytes = company.exportFile(export.groupValues[1]) ?: throw Refusal(404, "not_found", "No export ${export.groupValues[1]}.")
                ex.responseHeaders.set("Content-Type", "text/csv")
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            path !in COMPANY_CALLS -> throw Refusal(404, "not_found", "No call ${ex.requestMethod} $path here.")
            get && path == "/feed" && ex.requestHeaders.getFirst(COMPANY) == null -> send(ex, 200, ownFeed(user))
            // The own page's one action, checking again, changes nothing here: the app then refreshes its session.
            path == "/actions" && ex.requestHeaders.getFirst(COMPANY) == null -> once(ex, user) { 200 to obj("message" to "Checked again") }
            else -> {
                val id = ex.requestHeaders.getFirst(COMPANY)
                val company = companies[id]?.takeIf { id in user.memberships }
                    ?: throw Refusal(403, "not_a_member", "You are not a member of this company.")
                when {
                    get && path == "/feed" -> send(ex, 200, company.feed(params(ex.requestURI.rawQuery)))
                    get && path == "/events" -> stream(ex, company)
                    ex.requestMethod != "POST" -> throw Refusal(405, "method_not_allowed", "Use POST.")
                    path == "/actions" -> once(ex, user) {
                        val request = runCatching { aoaJson.decodeFromString(ActionRequest.serializer(), String(ex.requestBody.readBytes())) }
                            .getOrElse { throw Refusal(400, "bad_request", "The action could not be read.") }
                        company.act(user, request)
                    }
                    else -> once(ex, user) { company.upload(parts(ex)) }
                }
            }
        }
    }

    /** GET /feed without a company: the user's own page, a welcome that names the requests to join still waiting. */
    private fun ownFeed(user: StubAccounts.User) = obj("cards" to listOf(aoaJson.encodeToJsonElement(Card.serializer(), Card(
        "get_started:${user.id}", "get_started", "Welcome, ${user.name}", if (user.memberships.isEmpty()) "Not in a company yet" else "Choose a company",
        body = obj("message" to "Ask your company's owner to let you in, then refresh.", "email" to user.email,
            "requests_waiting" to companies.values.filter { it.waiting(user.id) }.map { it.name }),
        actions = listOf(CardAction("refresh", "Check again", ActionStyle.PRIMARY)),
    ))))

    /** Runs [work] once per Idempotency-Key of this user; a repeat gets the first answer again. */
    private fun once(ex: HttpExchange, user: StubAccounts.User, work: () -> Pair<Int, JsonElement>) {
        val key = ex.requestHeaders.getFirst("Idempotency-Key")?.let { "${user.id}|$it" }
        val answer = key?.let { synchronized(answered) { answered[it] } } ?: try {
            work()
        } catch (r: Refusal) {
            r.status to obj("error" to r.code, "message" to r.message)
        }.also { a -> key?.let { synchronized(answered) { answered.putIfAbsent(it, a) } } }
        send(ex, answer.first, answer.second)
    }

    /** The page behind a document: in the named company, or without a header in any of the user's. */
    private fun image(ex: HttpExchange, user: StubAccounts.User, documentId: String) {
        val named = ex.requestHeaders.getFirst(COMPANY)
        if (named != null && named !in user.memberships) throw Refusal(403, "not_a_member", "You are not a member of this company.")
        val doc = companies.values.filter { (named ?: it.id) == it.id && it.id in user.memberships }
            .firstNotNullOfOrNull { it.document(documentId) } ?: throw Refusal(404, "not_found", "No document $documentId.")
        ex.responseHeaders.set("Content-Type", doc.type)
        ex.sendResponseHeaders(200, if (doc.bytes.isEmpty()) -1 else doc.bytes.size.toLong())
        ex.responseBody.use { it.write(doc.bytes) }
    }

    private fun stream(ex: HttpExchange, company: StubCompany) {
        val last = ex.requestHeaders.getFirst("Last-Event-ID")?.toLongOrNull()
        val stream = Stream(company.id)
        val replay = synchronized(history) {
            streams += stream
            history.filter { last != null && it.id > last && it.company == company.id }.map { it.text }
        }
        try {
            ex.responseHeaders.set("Content-Type", "text/event-stream")
            ex.responseHeaders.set("Cache-Control", "no-cache")
            ex.sendResponseHeaders(200, 0)
            val out = ex.responseBody
            (listOf(": open\n\n") + replay).forEach { out.write(it.toByteArray()) }
            out.flush()
            while (true) {
                val frame = stream.queue.poll(PING_MS, TimeUnit.MILLISECONDS) ?: ": ping\n\n"
                if (frame === CLOSE) break
                out.write(frame.toByteArray())
                out.flush()
            }
        } catch (_: IOException) {
            // The app went away.
        } catch (_: InterruptedException) {
        } finally {
            streams -= stream
        }
    }

    internal class Part(val bytes: ByteArray, val type: String?) {
        val text get() = String(bytes)
    }

    /** The parts of a multipart/form-data body by name. */
    private fun parts(ex: HttpExchange): Map<String, Part> {
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) throw Refusal(400, "bad_request", "Send the page as multipart/form-data.")
        val all = ex.requestBody.readBytes()
        val delimiter = "--$boundary".toByteArray()
        val parts = HashMap<String, Part>()
        var at = all.find(delimiter, 0)
        while (at >= 0) {
            val start = at + delimiter.size + 2 // past the line break
            val next = all.find(delimiter, start)
            if (next < 0) break
            val part = all.copyOfRange(start, next - 2)
            val split = part.find("\r\n\r\n".toByteArray(), 0)
            val headers = String(part, 0, maxOf(split, 0)).lines()
            val name = headers.firstNotNullOfOrNull { Regex(";\\s*name=\"([^\"]*)\"").find(it)?.groupValues?.get(1) }
            val type = headers.firstOrNull { it.startsWith("Content-Type:", true) }?.substringAfter(':')?.trim()
            if (name != null && split >= 0) parts[name] = Part(part.copyOfRange(split + 4, part.size), type)
            at = next
        }
        return parts
    }

    private fun ByteArray.find(what: ByteArray, from: Int): Int =
        (from..size - what.size).firstOrNull { i -> what.indices.all { this[i + it] == what[it] } } ?: -1

    private companion object {
        const val COMPANY = "X-Company-Id"
        val COMPANY_CALLS = setOf("/feed", "/actions", "/documents", "/events")
        /** Below the app's 45 s silence limit. */
        const val PING_MS = 10_000L
        /** Ends a stream; compared by identity. */
        val CLOSE = String(charArrayOf('.'))
    }
}
