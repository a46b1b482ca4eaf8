package com.vallevik.billscanner.auth

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.data.settings.ServerSettingsStore
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues
import net.openid.appauth.connectivity.ConnectionBuilder

/**
 * Sign-in with the company's Keycloak (OIDC, through AppAuth) against the issuer in the server
 * settings. The tokens are kept in [AuthStore]. While signed in, the session locks after the app
 * was in the background for [LOCK_AFTER_MS]; the unlock screen asks for the phone's screen lock.
 */
class KeycloakTokenSource(
    context: Context,
    private val settings: ServerSettingsStore,
    private val store: AuthStore,
) : TokenSource {
    private val context = context.applicationContext
    private val mutex = Mutex()

    @Volatile
    private var state = AuthState()

    private val _signedIn = MutableStateFlow(false)
    /** Whether a Keycloak session is held. */
    val signedIn: StateFlow<Boolean> = _signedIn.asStateFlow()

    private val _locked = MutableStateFlow(false)
    /** True while the session is locked and waits for the screen lock. */
    val locked: StateFlow<Boolean> = _locked.asStateFlow()

    private val _lockNotice = MutableStateFlow(false)
    /** True while the one-time notice that the phone has no screen lock should show. */
    val lockNotice: StateFlow<Boolean> = _lockNotice.asStateFlow()

    private val _movedNotice = MutableStateFlow(false)
    /** True when a session of an earlier sign-in address was dropped at start; the user must sign in again. */
    val movedNotice: StateFlow<Boolean> = _movedNotice.asStateFlow()

    /** When the app went to the background (elapsed realtime), or null while in the foreground. */
    private var backgroundedAt: Long? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var keepAlive: Job? = null

    /**
     * AppAuth only speaks https; the loopback addresses are allowed plain http so that a sign-in
     * service on this machine can be used.
     */
    private val connections = ConnectionBuilder { uri ->
        if (uri.scheme != "https" && !isLoopback(uri)) throw IOException("Only https sign-in addresses are allowed: $uri")
        (URL(uri.toString()).openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            instanceFollowRedirects = false
        }
    }

    private fun service(issuer: Uri?) = AuthorizationService(
        context,
        AppAuthConfiguration.Builder()
            .setConnectionBuilder(connections)
            .setSkipIssuerHttpsCheck(issuer != null && isLoopback(issuer))
            .build(),
    )

    /** Reads the stored session. A session of another issuer than the settings name is dropped. */
    suspend fun restore() = withContext(Dispatchers.IO) {
        val stored = store.read()
        val storedIssuer = stored.authorizationServiceConfiguration?.discoveryDoc?.issuer
        val issuer = settings.settings.value.issuer
        if (stored.isAuthorized && storedIssuer != null && issuer.isNotBlank() && !sameIssuer(storedIssuer, issuer)) {
            AppLog.i(TAG, "Dropping the session of $storedIssuer, now $issuer")
            store.clear()
            state = AuthState()
            if (!store.movedNoticeShown) {
                store.movedNoticeShown = true
                _movedNotice.value = true
            }
        } else {
            state = stored
        }
        _signedIn.value = state.isAuthorized
        _lockNotice.value = !store.lockNoticeShown && !deviceSecure()
    }

    fun isSignedIn(): Boolean = state.isAuthorized

    /**
     * The browser intent for sign-in, or for the registration page when [createAccount] is set.
     * Its result goes to [complete].
     */
    suspend fun authorizationIntent(createAccount: Boolean): Intent {
        val issuer = settings.settings.value.issuer.trim()
        require(issuer.isNotEmpty()) { "Set the sign-in address (issuer) in Server settings first." }
        val issuerUri = Uri.parse(issuer)
        val config = discover(issuerUri)
        val request = AuthorizationRequest.Builder(config, CLIENT_ID, ResponseTypeValues.CODE, Uri.parse(REDIRECT_URI))
            .setScopes("openid", "profile", "email", "offline_access")
            // Keycloak opens its registration page for prompt=create.
            .apply { if (createAccount) setPrompt("create") }
            .build()
        val service = service(issuerUri)
        try {
            return service.getAuthorizationRequestIntent(request)
        } finally {
            service.dispose()
        }
    }

    /** Completes the sign-in from the browser's answer: exchanges the code for tokens and stores them. */
    suspend fun complete(data: Intent?) {
        val response = data?.let { AuthorizationResponse.fromIntent(it) }
        val error = data?.let { AuthorizationException.fromIntent(it) }
        if (response == null) throw error ?: IllegalStateException("The sign-in page gave no answer.")
        val next = AuthState(response, null)
        val service = service(response.request.configuration.discoveryDoc?.issuer?.let(Uri::parse))
        try {
            val tokens = suspendCancellableCoroutine { cont ->
                service.performTokenRequest(response.createTokenExchangeRequest()) { tokens, ex ->
                    if (tokens != null) cont.resume(tokens) else cont.resumeWithException(ex ?: IOException("No tokens"))
                }
            }
            next.update(tokens, null)
        } finally {
            service.dispose()
        }
        mutex.withLock {
            state = next
            withContext(Dispatchers.IO) { store.write(next) }
        }
        _signedIn.value = next.isAuthorized
        _movedNotice.value = false
        _locked.value = false
    }

    override suspend fun accessToken(): String? = fresh(force = false)

    override suspend fun refresh(): String? = fresh(force = true)

    /**
     * The access token, refreshed first when it expired or [force] is set. A refused refresh
     * (invalid grant) ends the session.
     */
    private suspend fun fresh(force: Boolean): String? = mutex.withLock {
        val current = state
        if (!current.isAuthorized) return@withLock null
        if (!force && !current.needsTokenRefresh) return@withLock current.accessToken
        if (current.refreshToken == null) return@withLock null
        current.needsTokenRefresh = true
        val service = service(current.authorizationServiceConfiguration?.discoveryDoc?.issuer?.let(Uri::parse))
        try {
            val token = suspendCancellableCoroutine { cont ->
                current.performActionWithFreshTokens(service) { access, _, ex ->
                    if (ex == null) cont.resume(access) else cont.resumeWithException(ex)
                }
            }
            withContext(Dispatchers.IO) { store.write(current) }
            token
        } catch (e: AuthorizationException) {
            AppLog.w(TAG, "Refresh failed: ${e.errorDescription ?: e.error ?: e.code}")
            if (e == AuthorizationException.TokenRequestErrors.INVALID_GRANT) dropSession()
            null
        } finally {
            service.dispose()
        }
    }

    /** Ends the session: tells Keycloak (best effort) and forgets the tokens. */
    override suspend fun signOut() {
        val ended = mutex.withLock {
            val old = state
            dropSession()
            old
        }
        val endpoint = ended.authorizationServiceConfiguration?.endSessionEndpoint ?: return
        val refreshToken = ended.refreshToken ?: return
        // Keycloak's logout endpoint accepts a back-channel POST with the refresh token.
        withContext(Dispatchers.IO) {
            runCatching {
                val body = "client_id=${Uri.encode(CLIENT_ID)}&refresh_token=${Uri.encode(refreshToken)}"
                val connection = connections.openConnection(endpoint)
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.outputStream.use { it.write(body.toByteArray()) }
                connection.responseCode.also { connection.disconnect() }
            }.onFailure { AppLog.w(TAG, "Could not end the session at the sign-in service: ${it.message}") }
        }
    }

    private fun dropSession() {
        state = AuthState()
        store.clear()
        _signedIn.value = false
        _locked.value = false
    }

    /**
     * The app came to the foreground: lock when it was away long enough and there is a screen lock
     * to ask for. While it stays in view the tokens are refreshed as they fall due, so the sign-in
     * service's session doesn't run out under a user who is looking at the app.
     */
    fun foregrounded() {
        keepAlive?.cancel()
        keepAlive = scope.launch {
            while (true) {
                // Refreshed a minute before the access token expires; a failed refresh is tried again shortly.
                val due = (state.accessTokenExpirationTime ?: 0L) - 60_000 - System.currentTimeMillis()
                delay(due.coerceAtLeast(KEEP_ALIVE_CHECK_MS))
                if (!_locked.value) runCatching { fresh(force = true) }
            }
        }
        val since = backgroundedAt ?: return
        backgroundedAt = null
        if (state.isAuthorized && SystemClock.elapsedRealtime() - since >= LOCK_AFTER_MS && deviceSecure()) {
            _locked.value = true
        }
    }

    fun backgrounded() {
        keepAlive?.cancel()
        backgroundedAt = SystemClock.elapsedRealtime()
    }

    /** The user passed the phone's screen lock. */
    fun unlock() {
        _locked.value = false
    }

    /** The user dismissed the no-screen-lock notice; it is not shown again. */
    fun lockNoticeSeen() {
        store.lockNoticeShown = true
        _lockNotice.value = false
    }

    private suspend fun discover(issuer: Uri): AuthorizationServiceConfiguration =
        suspendCancellableCoroutine { cont ->
            AuthorizationServiceConfiguration.fetchFromIssuer(issuer, { config, ex ->
                if (config != null) cont.resume(config)
                else cont.resumeWithException(ex ?: IOException("No discovery document at $issuer"))
            }, connections)
        }

    private fun deviceSecure(): Boolean =
        context.getSystemService(KeyguardManager::class.java)?.isDeviceSecure == true

    private fun sameIssuer(a: String, b: String) = a.trim().trimEnd('/') == b.trim().trimEnd('/')

    private fun isLoopback(uri: Uri): Boolean {
        // Literal addresses only, so no name lookup runs on the calling thread.
        val host = uri.host ?: return false
        return host == "localhost" || host == "[::1]" || host == "::1" || host.startsWith("127.")
    }

    companion object {
        private const val TAG = "Keycloak"
        /** The app's public client at the company's Keycloak. */
        const val CLIENT_ID = "risiwork-app"
        /** The redirect scheme; the manifest's RedirectUriReceiverActivity listens on it. */
        const val REDIRECT_SCHEME = "com.vallevik.billscanner"
        const val REDIRECT_URI = "$REDIRECT_SCHEME:/oauth2redirect"
        /** How long the app may stay in the background before the session locks. */
        const val LOCK_AFTER_MS = 5 * 60 * 1000L
        /** The shortest wait of the foreground keep-alive between two refreshes. */
        const val KEEP_ALIVE_CHECK_MS = 30 * 1000L
        private const val TIMEOUT_MS = 15_000
    }
}
