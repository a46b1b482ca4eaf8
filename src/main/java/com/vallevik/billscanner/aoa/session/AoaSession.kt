package com.vallevik.billscanner.aoa.session

import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.aoa.model.Company
import com.vallevik.billscanner.aoa.model.CompanySelection
import com.vallevik.billscanner.aoa.model.Me
import com.vallevik.billscanner.aoa.net.ApiException
import com.vallevik.billscanner.aoa.net.userMessage
import com.vallevik.billscanner.aoa.repo.AoaRepository
import com.vallevik.billscanner.data.settings.ServerSettingsStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The signed-in user and the company they work in. [awaitRefresh] asks the current repository
 * who the user is and where they are a member, then settles [status]: the company chosen before
 * (kept in the settings per server and user), the only one, or a pick among several.
 */
class AoaSession(
    private val settings: ServerSettingsStore,
    private val repository: () -> AoaRepository,
    private val scope: CoroutineScope,
) {
    private val _me = MutableStateFlow<Me?>(null)
    val me: StateFlow<Me?> = _me.asStateFlow()

    private val _company = MutableStateFlow<CompanySelection?>(null)
    val company: StateFlow<CompanySelection?> = _company.asStateFlow()

    private val _status = MutableStateFlow<SessionStatus>(SessionStatus.Loading)
    val status: StateFlow<SessionStatus> = _status.asStateFlow()

    private val refreshing = Mutex()

    /**
     * Bumped by [reset] and [notAMember], so a refresh that started before them doesn't write its
     * stale answer (such as choosing again the company just refused).
     */
    @Volatile private var generation = 0

    /** Refreshes in the background. */
    fun refresh() {
        scope.launch { awaitRefresh() }
    }

    /** Fetches the user and memberships and settles [status]; returns once it has. */
    suspend fun awaitRefresh() = refreshing.withLock {
        val started = generation
        val repo = repository()
        val (me, companies) = try {
            repo.me() to repo.companies()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLog.w(TAG, "Session refresh failed: ${e.message}")
            if (started == generation) {
                _status.value = if (e is ApiException && e.statusCode == 401) SessionStatus.SignedOut
                else SessionStatus.Failed(userMessage(e))
            }
            return@withLock
        }
        if (started != generation) return@withLock
        _me.value = me
        val stored = settings.settings.value.companies[key()]
        // The stored choice counts only while the user is still a member there; its name is
        // taken fresh from the server.
        val chosen = (companies.firstOrNull { it.id == stored?.id } ?: companies.singleOrNull())
            ?.let { CompanySelection(it.id, it.name) }
        when {
            chosen != null -> select(chosen)
            companies.isEmpty() -> {
                _company.value = null
                _status.value = SessionStatus.NoMemberships
            }
            else -> {
                _company.value = null
                _status.value = SessionStatus.NeedsCompany(companies)
            }
        }
    }

    /** Forgets the user and company, as before the first refresh (the server or mode changed). */
    fun reset() {
        generation++
        _me.value = null
        _company.value = null
        _status.value = SessionStatus.Loading
    }

    /** Works in [company] from now on, and remembers it for this server and user. */
    fun choose(company: Company) {
        select(CompanySelection(company.id, company.name))
    }

    /**
     * The server says the user is not a member of [companyId]: when it is the current company,
     * the choice is forgotten and the memberships are fetched again.
     */
    fun notAMember(companyId: String?) {
        if (companyId == null || companyId != _company.value?.id) return
        AppLog.w(TAG, "No longer a member of $companyId")
        val key = key()
        generation++
        settings.save { it.copy(companies = it.companies - key) }
        _company.value = null
        refresh()
    }

    private fun select(selection: CompanySelection) {
        val key = key()
        if (settings.settings.value.companies[key] != selection) {
            settings.save { it.copy(companies = it.companies + (key to selection)) }
        }
        _company.value = selection
        _status.value = SessionStatus.Ready(selection)
    }

    /** The choice is kept per mode, server and user. */
    private fun key(): String = settings.settings.value.let { "${it.mode}|${it.baseUrl}|${_me.value?.userId}" }

    private companion object {
        const val TAG = "Session"
    }
}
