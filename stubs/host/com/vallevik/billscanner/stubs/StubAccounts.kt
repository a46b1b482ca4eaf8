// Stands in for: the company's user directory, shared by the sign-in service (Keycloak) and the
// company's server: who the users are, where they are members, and which bearer tokens name them.
package com.vallevik.billscanner.stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The users, their memberships (company id → role in words) and the tokens that stand for them:
 * fixed development tokens ([devTokens]) and the access tokens the sign-in stand-in issued.
 * Seeded with [ADA] (member of Acme), [BO] (member of Acme and Birch) and [NINA] (no company yet;
 * her request to join Acme waits).
 */
class StubAccounts {
    class User(val id: String, val name: String, val email: String) {
        /** Company id → the user's role there. */
        val memberships: MutableMap<String, String> = ConcurrentHashMap()
    }

    private class Issued(val userId: String, val until: Long, val session: String)

    val users: MutableMap<String, User> = ConcurrentHashMap()
    /** Development token → user id, as pasted into the app's settings. */
    val devTokens: MutableMap<String, String> = ConcurrentHashMap(mapOf(ADA_TOKEN to ADA, BO_TOKEN to BO, NINA_TOKEN to NINA))
    private val issued = ConcurrentHashMap<String, Issued>()

    init {
        add(ADA, "Ada Demo").memberships[ACME] = "Owner"
        add(BO, "Bo Berg").memberships.putAll(mapOf(ACME to "Approver", BIRCH to "Accountant"))
        add(NINA, "Nina Ny")
    }

    private fun add(id: String, name: String) =
        User(id, name, name.lowercase().replace(' ', '.') + "@example.com").also { users[id] = it }

    /** A new user with no memberships, as a sign-up makes. */
    @Synchronized fun register(name: String): User = add("u${users.size + 1}", name)

    /** The user a bearer token stands for; null for unknown or expired tokens. */
    fun user(token: String?): User? {
        if (token.isNullOrBlank()) return null
        devTokens[token]?.let { return users[it] }
        val found = issued[token] ?: return null
        if (System.currentTimeMillis() > found.until) return null.also { issued.remove(token) }
        return users[found.userId]
    }

    /** A new access token for [userId], valid for [seconds], belonging to sign-in [session]. */
    fun issue(userId: String, seconds: Long, session: String): String =
        "at-" + UUID.randomUUID().toString().also { issued["at-$it"] = Issued(userId, System.currentTimeMillis() + seconds * 1000, session) }

    /** Every issued access token is refused from now on (as if expired); the refresh tokens stay. */
    fun expireIssued() = issued.clear()

    /** Ends the access tokens of one sign-in session. */
    fun revokeSession(session: String) = issued.values.removeIf { it.session == session }

    companion object {
        const val ADA = "u1"
        const val BO = "u2"
        const val NINA = "u3"
        const val ADA_TOKEN = "dev-ada"
        const val BO_TOKEN = "dev-bo"
        const val NINA_TOKEN = "dev-nina"
        /** Acme AS: the full demo company. */
        const val ACME = "c1"
        /** Birch Bygg AS: a second, small company (one-step approval). */
        const val BIRCH = "c2"
    }
}

// Shared by the stand-ins.

/** An error answer: [code] and [message] go into the JSON body. */
internal class Refusal(val status: Int, val code: String, message: String) : Exception(message)

/** Kotlin values (strings, numbers, booleans, lists, maps, JSON) as JSON; null values are left out of objects. */
internal fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to json(it.value) })
    is Iterable<*> -> JsonArray(v.map(::json))
    else -> JsonPrimitive(v.toString())
}

internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject = json(mapOf(*pairs)) as JsonObject

internal fun send(ex: HttpExchange, status: Int, body: JsonElement) {
    val bytes = body.toString().toByteArray()
    ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
    ex.sendResponseHeaders(status, bytes.size.toLong())
    ex.responseBody.use { it.write(bytes) }
}

/** `a=1&b=2&b=3` as a map of lists. */
internal fun params(raw: String?): Map<String, List<String>> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
    .map { it.substringBefore('=').decoded() to it.substringAfter('=', "").decoded() }
    .groupBy({ it.first }, { it.second })

private fun String.decoded() = URLDecoder.decode(this, Charsets.UTF_8)

internal fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

/** Daemon threads, so a forgotten stand-in never keeps the JVM alive. */
internal fun daemons(name: String): ExecutorService =
    Executors.newCachedThreadPool { Thread(it, name).apply { isDaemon = true } }
