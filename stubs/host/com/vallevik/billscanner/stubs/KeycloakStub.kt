// Stands in for: the company's Keycloak (the OIDC sign-in service): the discovery document, the token
// endpoint (authorization_code with PKCE, refresh_token) and the end-session endpoint, on a free
// loopback port. The browser step is the host's part: tests answer the app's sign-in intent with
// [KeycloakStub.answer], as AppAuth's activity would.
package com.vallevik.billscanner.stubs

import android.content.Intent
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.vallevik.billscanner.auth.KeycloakTokenSource
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse

/**
 * Issues access tokens that [AoaServerStub] accepts, through the [StubAccounts] both share. One
 * public client is known: the app's ([KeycloakTokenSource.CLIENT_ID]).
 */
class KeycloakStub(val accounts: StubAccounts = StubAccounts(), realm: String = "risi") {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val pool = daemons("keycloak-stub")
    private val path = "/realms/$realm"
    val issuer: String = "http://${http.address.address.hostAddress}:${http.address.port}$path"
    /** How long an access token lives; a short one makes the app refresh. */
    @Volatile var accessSeconds = 300L

    private class Grant(val userId: String, val redirectUri: String?, val challenge: String?, val method: String?)
    private class Session(val userId: String, val id: String)
    private val codes = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, Session>()

    fun start() = apply {
        http.executor = pool
        http.createContext(path) { handle(it) }
        http.start()
    }

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    /** A one-time code for [userId], as the sign-in page hands back for [request] (its PKCE challenge kept). */
    fun code(userId: String, request: AuthorizationRequest? = null): String = UUID.randomUUID().toString().also {
        codes[it] = Grant(userId, request?.redirectUri?.toString(), request?.codeVerifierChallenge, request?.codeVerifierChallengeMethod)
    }

    /**
     * The browser's answer to the sign-in intent the app launched (AppAuth's activity intent):
     * [userId] signed in, or, for a request with `prompt=create`, a new user named [newName] signed up.
     */
    fun answer(launched: Intent, userId: String = StubAccounts.ADA, newName: String = "Nils Ny"): Intent {
        val request = AuthorizationRequest.jsonDeserialize(
            launched.getStringExtra("authRequest") ?: error("Not AppAuth's sign-in intent: $launched"),
        )
        val who = if (request.prompt == "create") accounts.register(newName).id else userId
        return AuthorizationResponse.Builder(request).setAuthorizationCode(code(who, request)).setState(request.state).build().toIntent()
    }

    /** The answer when the user closed the sign-in page. */
    fun cancelled(): Intent = AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW.toIntent()

    /** Ends every session: access and refresh tokens alike are refused from now on. */
    fun endSessions() {
        refreshTokens.clear()
        accounts.expireIssued()
    }

    private fun handle(ex: HttpExchange) {
        try {
            val endpoint = "$issuer/protocol/openid-connect"
            when (ex.requestURI.path.removePrefix(path)) {
                "/.well-known/openid-configuration" -> send(ex, 200, obj(
                    "issuer" to issuer,
                    "authorization_endpoint" to "$endpoint/auth",
                    "token_endpoint" to "$endpoint/token",
                    "end_session_endpoint" to "$endpoint/logout",
                    "jwks_uri" to "$endpoint/certs",
                    "response_types_supported" to listOf("code"),
                    "subject_types_supported" to listOf("public"),
                    "id_token_signing_alg_values_supported" to listOf("RS256"),
                    "code_challenge_methods_supported" to listOf("S256", "plain"),
                ))
                "/protocol/openid-connect/token" -> send(ex, 200, token(form(ex)))
                "/protocol/openid-connect/logout" -> {
                    val session = refreshTokens.remove(form(ex)["refresh_token"].orEmpty())
                        ?: throw Refusal(400, "invalid_grant", "Session not active")
                    refreshTokens.values.removeIf { it.id == session.id }
                    accounts.revokeSession(session.id)
                    ex.sendResponseHeaders(204, -1)
                }
                "/protocol/openid-connect/certs" -> send(ex, 200, obj("keys" to emptyList<Any>()))
                else -> throw Refusal(404, "not_found", "No endpoint ${ex.requestURI.path}")
            }
        } catch (r: Refusal) {
            send(ex, r.status, obj("error" to r.code, "error_description" to r.message))
        } finally {
            ex.close()
        }
    }

    private fun form(ex: HttpExchange): Map<String, String> =
        params(String(ex.requestBody.readBytes())).mapValues { it.value.first() }

    /** The token endpoint's answer for both grants; a used, unknown or mismatched code is an invalid grant. */
    private fun token(form: Map<String, String>): JsonObject {
        if (form["client_id"] != KeycloakTokenSource.CLIENT_ID) throw Refusal(401, "invalid_client", "Unknown client")
        val session = when (form["grant_type"]) {
            "authorization_code" -> {
                val grant = codes.remove(form["code"].orEmpty()) ?: throw Refusal(400, "invalid_grant", "Code not valid")
                if (grant.redirectUri != null && grant.redirectUri != form["redirect_uri"]) throw Refusal(400, "invalid_grant", "Incorrect redirect_uri")
                val verifier = form["code_verifier"].orEmpty()
                val proof = if (grant.method == "plain") verifier
                    else Base64.getUrlEncoder().withoutPadding().encodeToString(sha256(verifier.toByteArray()))
                if (grant.challenge != null && proof != grant.challenge) throw Refusal(400, "invalid_grant", "PKCE verification failed")
                Session(grant.userId, UUID.randomUUID().toString())
            }
            "refresh_token" -> refreshTokens.remove(form["refresh_token"].orEmpty()) ?: throw Refusal(400, "invalid_grant", "Token is not active")
            else -> throw Refusal(400, "unsupported_grant_type", "Unsupported grant_type")
        }
        if (session.userId !in accounts.users) throw Refusal(400, "invalid_grant", "User not found")
        val refresh = "rt-" + UUID.randomUUID()
        refreshTokens[refresh] = session
        return obj(
            "access_token" to accounts.issue(session.userId, accessSeconds, session.id),
            "token_type" to "Bearer",
            "expires_in" to accessSeconds,
            "refresh_token" to refresh,
            "scope" to "openid profile email offline_access",
        )
    }
}
