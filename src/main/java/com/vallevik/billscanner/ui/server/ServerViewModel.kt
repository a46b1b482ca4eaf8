/*
 * Drives the server settings screen by probing the configured server for health, capabilities, the
 * signed-in user and its companies, then checking which of five feed card types the chosen company
 * offers, and publishing the results through one ServerUiState flow. check runs at construction
 * and again after each settings save, successful sign-in and sign-out. Within a check, flags from
 * cached feeds are shown first, then server details, then live feed results. Sign-in progress is
 * kept in a SignInController, and this class forwards events to it.
 */
package com.vallevik.billscanner.ui.server

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.aoa.AoaContainer
import com.vallevik.billscanner.aoa.model.Company
import com.vallevik.billscanner.aoa.model.CompanySelection
import com.vallevik.billscanner.aoa.net.userMessage
import com.vallevik.billscanner.aoa.repo.AoaRepository
import com.vallevik.billscanner.aoa.session.AoaSession
import com.vallevik.billscanner.auth.SignInController
import com.vallevik.billscanner.auth.TokenSource
import com.vallevik.billscanner.data.settings.ServerMode
import com.vallevik.billscanner.data.settings.ServerSettings
import com.vallevik.billscanner.data.settings.ServerSettingsStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The screen's logic: what the server is, what this company can do there, and the
 * saved server settings.
 */
class ServerViewModel(
    private val container: AoaContainer,
    private val store: ServerSettingsStore,
) : ViewModel() {

    /**
     * These pass the session's and store's flows through unchanged, so the screen observes them
     * directly rather than through state.
     */
    val company: StateFlow<CompanySelection?> = container.session.company
    val settings: StateFlow<ServerSettings?> = store.settings

    private val _state = MutableStateFlow(ServerUiState())
    val state: StateFlow<ServerUiState> = _state.asStateFlow()

    /**
     * A getter, so every use reads container.session again instead of keeping one captured at
     * construction.
     */
    private val session: AoaSession get() = container.session

    val signIn = SignInController()

    init {
        // Starts the first probe at construction, so state already shows loading when the screen
        // first collects it.
        check()
    }

    /**
     * Re-read everything the screen shows: offers from cached feeds first, then the
     * server itself, then the offers, probed in parallel.
     */
    fun check() {
        // Set before the coroutine starts, so loading is visible at once, while all other fields
        // keep their previous values until replaced.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            // The repository is fetched once and used for every call in this run.
            val repo = container.current()
            // Show what the cached feeds already offer before asking the server.
            if (session.company.value != null) {
                // Each lookup is null when no feed is cached, and the ?: below then keeps the old
                // flag; for example, null users with an old offersUsers of true leaves true.
                val users = hasCardOfType("users")
                val roles = hasCardOfType("roles")
                val departments = hasCardOfType("departments")
                val projects = hasCardOfType("projects")
                val requests = hasCardOfType("join_requests")
                _state.update {
                    it.copy(
                        offersUsers = users ?: it.offersUsers,
                        offersRoles = roles ?: it.offersRoles,
                        offersDepartments = departments ?: it.offersDepartments,
                        offersProjects = projects ?: it.offersProjects,
                        offersRequests = requests ?: it.offersRequests,
                    )
                }
            }

            // Failures of health, me and companies are absorbed one by one, so only a failure of
            // capabilities or awaitRefresh reaches the catch below.
            try {
                val health = runCatching { repo.health() }.getOrNull()
                val capabilities = repo.capabilities()
                val me = runCatching { repo.me() }.getOrNull()
                val companies = runCatching { repo.companies() }.getOrElse { emptyList() }
                // loading ends here, before the offers are probed; a null me sets an error even
                // though the check continues.
                _state.update {
                    it.copy(
                        health = health, capabilities = capabilities, me = me,
                        companies = companies, loading = false,
                        error = if (me == null) "Reached the server, but not signed in to it." else null,
                    )
                }

                session.awaitRefresh()
                // With no company selected, all five flags are forced false, overriding any cached
                // values set earlier.
                if (session.company.value == null) {
                    _state.update {
                        it.copy(
                            offersUsers = false, offersRoles = false,
                            offersDepartments = false, offersProjects = false, offersRequests = false,
                        )
                    }
                    return@launch
                }

                // All five probes start at once as children of this coroutine; list order fixes
                // the indexes, so found[0] to found[3] are users, roles, departments and projects,
                // and offers[4] is join_requests.
                val offers = listOf("users", "roles", "departments", "projects", "join_requests")
                    .map { offersAsync(repo, it) }
                val found = offers.take(4).awaitAll()
                val requests = offers[4].await()
                _state.update {
                    it.copy(
                        offersUsers = found[0], offersRoles = found[1],
                        offersDepartments = found[2], offersProjects = found[3],
                        offersRequests = requests,
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so cancelling viewModelScope ends the work instead of being reported as
                // a server error.
                throw e
            } catch (e: Exception) {
                // Offer nothing rather than guessing.
                AppLog.w(TAG, "Could not reach the server: ${e.message}")
                // Replaces the whole state with a fresh one, dropping health, companies and
                // offers, and loading takes the ServerUiState default.
                _state.update { ServerUiState(error = e.userMessage()) }
            }
        }
    }

    /** Whether the cached feed for the type has a card of that type; null if none is cached. */
    private suspend fun hasCardOfType(type: String): Boolean? =
        container.cachedFeed(menuQuery(type))?.cards?.any { it.type == type }

    /** Asks the server whether its feed has a card of the given type; false on any failure. */
    private fun CoroutineScope.offersAsync(repo: AoaRepository, type: String): Deferred<Boolean> = async {
        // runCatching turns any failure of this one feed, such as a network error, into false
        // without failing the other probes.
        runCatching { repo.feed(menuQuery(type)).cards.any { it.type == type } }
            .getOrDefault(false)
    }

    fun beginSignIn(): Boolean = signIn.begin()

    /** Record that sign-in failed. */
    fun signInFailed(message: String?) {
        AppLog.w(TAG, "Sign-in failed: ${message ?: "no reason given"}")
        signIn.failed(message)
    }

    /** The user cancelled sign-in. */
    fun signInCancelled() {
        AppLog.i(TAG, "Sign-in cancelled")
        signIn.cancelled()
    }

    /** Handle the result of a completed sign-in. */
    fun signInFinished(result: Result<Unit>) {
        // On success the controller is told first, and a new check then picks up the now signed-in
        // user; failures go through signInFailed, so they are logged too.
        result.onSuccess {
            signIn.succeeded()
            check()
        }.onFailure { signInFailed(it.message) }
    }

    /** Acknowledge the error, if any, without acting on it. */
    fun signInErrorShown() {
        signIn.errorShown()
    }

    /** Sign out, then clear cached cards and re-check, also when signing out failed. */
    fun signOut(source: TokenSource) {
        viewModelScope.launch {
            try {
                source.signOut()
            } catch (e: Throwable) {
                AppLog.w(TAG, "Sign-out: ${e.message}")
            }
            // Cleared before check, so the cached-feed step cannot show cards from the previous
            // account.
            container.feedCache.clear()
            signIn.succeeded()
            check()
        }
    }

    fun setMode(mode: ServerMode) = save { it.copy(mode = mode) }
    fun setBaseUrl(url: String) = save { it.copy(baseUrl = url) }
    fun setIssuer(url: String) = save { it.copy(issuer = url) }
    fun setShowAllTab(show: Boolean) = save { it.copy(showAllTab = show) }
    /**
     * The token is trimmed and a blank one is stored as null; for example, "  " saves null and "
     * abc " saves "abc".
     */
    fun setDevToken(token: String) = save { it.copy(devToken = token.trim().ifBlank { null }) }

    /** Choose the company to work in. */
    fun choose(company: Company) {
        session.choose(company)
    }

    fun messageShown() = _state.update { it.copy(notice = null) }

    private fun save(change: (ServerSettings) -> ServerSettings) {
        viewModelScope.launch {
            // The store write runs on the IO dispatcher, and check starts only after it returns,
            // so the probe begins after the new settings are stored.
            withContext(Dispatchers.IO) { store.save(change) }
            check()
        }
    }

    private companion object {
        const val TAG = "Server"
    }
}
