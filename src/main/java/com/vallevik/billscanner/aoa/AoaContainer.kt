package com.vallevik.billscanner.aoa

import android.content.Context
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.FeedEvent
import com.vallevik.billscanner.aoa.model.FeedPage
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.net.AoaApi
import com.vallevik.billscanner.aoa.net.SessionProvider
import com.vallevik.billscanner.aoa.net.SseClient
import com.vallevik.billscanner.aoa.repo.AoaRepository
import com.vallevik.billscanner.aoa.repo.CachingRepository
import com.vallevik.billscanner.aoa.repo.FakeAoaRepository
import com.vallevik.billscanner.aoa.repo.FeedCache
import com.vallevik.billscanner.aoa.repo.KeystoreSealer
import com.vallevik.billscanner.aoa.repo.RealAoaRepository
import com.vallevik.billscanner.aoa.repo.RecoveringRepository
import com.vallevik.billscanner.aoa.session.AoaSession
import com.vallevik.billscanner.auth.serverHttpClient
import com.vallevik.billscanner.auth.TokenSource
import com.vallevik.billscanner.data.settings.ServerMode
import com.vallevik.billscanner.data.settings.ServerSettingsStore
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.*
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Composes the AOA data layer. The repository follows the server settings: the fake repository in fake
 * mode, the real one in real mode, so a switch in Settings takes effect without a restart.
 */
class AoaContainer(
    context: Context,
    private val settings: ServerSettingsStore,
    private val tokens: () -> TokenSource,
    private val scope: CoroutineScope,
) {
    private val client = serverHttpClient()

    /**
     * OkHttp client for authenticated image downloads, built on [client]. Lazy so the interceptor is
     * only created once the container is fully initialized.
     */
    val imageClient: OkHttpClient by lazy {
        client.newBuilder().addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                // OkHttp interceptors run synchronously on the call's thread, so the suspend token
                // lookup blocks that thread until it returns. A null token sends the request
                // without an Authorization header.
                val token = runBlocking { tokens().accessToken() }
                val request = chain.request().newBuilder().apply {
                    if (token != null) header("Authorization", "Bearer $token")
                }.build()
                return chain.proceed(request)
            }
        }).build()
    }

    private val sessionProvider = object : SessionProvider {
        override suspend fun baseUrl(): String = settings.settings.value.baseUrl
        // [session] is assigned further down. This getter is only read when the API makes a call,
        // which happens after the container is built.
        override suspend fun companyId(): String? = session.company.value?.id
        override suspend fun token(): String? = tokens().accessToken()
        override suspend fun refreshToken(): String? = tokens().refresh()
    }
    val api = AoaApi(client, sessionProvider)
    private val real = RealAoaRepository(api, SseClient(client))
    /**
     * The asset is read only when the fake repository invokes this lambda, not at construction.
     */
    private val fake = FakeAoaRepository({
        context.assets.open(FAKE_FEED).bufferedReader().use { it.readText() }
    })

    /** The fake repository, exposed for tests. */
    val fakeRepositoryForTests: FakeAoaRepository get() = fake

    val mode: StateFlow<ServerMode> = settings.settings
        .map { it.mode }
        .distinctUntilChanged()
        .stateIn(scope, SharingStarted.Eagerly, settings.settings.value.mode)

    /** Holds the signed-in user and the selected company; always works against the current repository. */
    val session: AoaSession = AoaSession(settings, { current() }, scope)

    /** Wraps a repository so a forbidden response reports the company to [AoaSession.notAMember]. */
    private val recovering: (AoaRepository) -> AoaRepository = { delegate: AoaRepository ->
        RecoveringRepository(delegate) { companyId -> session.notAMember(companyId) }
    }

    /** Read-through feed cache, keyed by mode + base URL + user + company (see [cacheKey]). */
    val feedCache = FeedCache(File(context.cacheDir, "feed"), KeystoreSealer())
    private val caching: (AoaRepository) -> AoaRepository = { delegate: AoaRepository ->
        CachingRepository(delegate, feedCache, ::cacheKey, { session.company.value?.id })
    }

    // Each mode's chain is built once: forbidden recovery inside, caching outside.
    private val realRecovering: AoaRepository by lazy { caching(recovering(real)) }
    private val fakeRecovering: AoaRepository by lazy { caching(recovering(fake)) }

    /**
     * The lazy chains return the same instance each time. A base URL change within one mode
     * therefore emits nothing here. The fake chain is the value until the first settings emission
     * is mapped.
     */
    val repository: StateFlow<AoaRepository> = settings.settings
        .map { if (it.mode == ServerMode.REAL) realRecovering else fakeRecovering }
        .distinctUntilChanged()
        .stateIn(scope, SharingStarted.Eagerly, fakeRecovering)

    /**
     * Combining with the company makes a company switch restart the events on the same
     * repository. flatMapLatest cancels the previous stream. With replay = 0, a late subscriber
     * misses earlier events.
     */
    val events: SharedFlow<FeedEvent> = combine(repository, session.company) { r, _ -> r }
        .flatMapLatest { it.events(streamSession) }
        .shareIn(scope, SharingStarted.WhileSubscribed(5_000), replay = 0)

    init {
        // On every mode/base URL/development token change, drop the old session and feed cache, then
        // wait for the new membership refresh. The first emission covers the initial mode too.
        scope.launch {
            // Only a change to mode, base URL or development token resets. Collection is sequential,
            // so a change that arrives during awaitRefresh is handled after it returns, and
            // intermediate values may be skipped.
            settings.settings.map { Triple(it.mode, it.baseUrl, it.devToken) }.distinctUntilChanged().collect {
                session.reset()
                feedCache.clear()
                session.awaitRefresh()
            }
        }
    }

    /** The cache namespace for [query]: mode + baseUrl + userId + companyId, or null while the identity
     * isn't resolved. */
    internal fun cacheKey(query: FeedQuery): String? {
        val value = settings.settings.value
        // Mode and base URL are joined with "|", so switching either one never reads the other's
        // entries.
        return FeedCache.key("${value.mode}|${value.baseUrl}", session.me.value?.userId, session.company.value?.id, query)
    }

    /**
     * Reads the cached first page for [query] on the I/O dispatcher.
     * Null when there's no identity yet or nothing cached.
     */
    suspend fun cachedFeed(query: FeedQuery): FeedPage? {
        val key = cacheKey(query) ?: return null
        return withContext(Dispatchers.IO) { feedCache.get(key) }
    }

    /**
     * This only ever becomes true. No event maps it back to false, and other event kinds are
     * ignored.
     */
    val streamLive: StateFlow<Boolean> = events
        .filter { it is FeedEvent.Reset || it is FeedEvent.Upsert || it is FeedEvent.Removed }
        .map { true }
        .stateIn(scope, SharingStarted.WhileSubscribed(5_000), false)

    /** The live repository right now, read at call time so a mode switch applies immediately. */
    fun current(): AoaRepository = if (settings.settings.value.mode == ServerMode.REAL) realRecovering else fakeRecovering

    /** This run's stream session: names the app's event stream to the server. */
    private val streamSession: String = UUID.randomUUID().toString()

    /** The company card (its body holds `payment_default`), or null when there is none. */
    suspend fun loadPaymentDefault(): Card? = companyCard()

    /**
     * The department and project lists for the scan pickers: the company card's `scan_options`,
     * or else the active department and project cards as `{departments: [...], projects: [...]}`.
     */
    suspend fun loadScanOptions(): JsonObject? {
        (companyCard()?.body?.get("scan_options") as? JsonObject)?.let { return it }
        val query = FeedQuery(types = listOf("department", "project"), windowSize = 200)
        val cards = runCatching { current().feed(query).cards }.getOrNull() ?: cachedFeed(query)?.cards ?: return null
        fun list(type: String) = JsonArray(cards.filter { it.type == type }.map {
            JsonObject(mapOf("id" to JsonPrimitive(it.id.substringAfter(':')), "name" to JsonPrimitive(it.title)))
        })
        return JsonObject(mapOf("departments" to list("department"), "projects" to list("project")))
    }

    /** The company card from the server, or the cached one when the server can't be reached. */
    private suspend fun companyCard(): Card? {
        val query = FeedQuery(types = listOf("company"), windowSize = 1)
        val page = runCatching { current().feed(query) }.getOrNull() ?: cachedFeed(query)
        return page?.cards?.firstOrNull { it.type == "company" }
    }

    private companion object {
        const val FAKE_FEED = "fake/feed.json"
    }
}
