package com.vallevik.billscanner.aoa.repo

import com.vallevik.billscanner.aoa.model.ActionRequest
import com.vallevik.billscanner.aoa.model.ActionResult
import com.vallevik.billscanner.aoa.model.Capabilities
import com.vallevik.billscanner.aoa.model.Company
import com.vallevik.billscanner.aoa.model.DocumentAccepted
import com.vallevik.billscanner.aoa.model.FeedEvent
import com.vallevik.billscanner.aoa.model.FeedPage
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.model.Health
import com.vallevik.billscanner.aoa.model.Me
import com.vallevik.billscanner.aoa.net.ApiException
import com.vallevik.billscanner.aoa.net.DocumentUpload
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach

/**
 * Wraps an [AoaRepository] with a [FeedCache]: every successful `/feed` page is written into the
 * cache under the key [keyFor] gives its query (queries without a key are not stored).
 *
 * Events from [events] are folded into the cache via [FeedCache.apply]. When [feed] or [act] is
 * refused with 401/403, the rows of the company that was current when the call started are
 * wiped before the error is rethrown. All other calls pass straight through to the delegate.
 */
class CachingRepository(
    private val delegate: AoaRepository,
    private val cache: FeedCache,
    private val keyFor: (FeedQuery) -> String?,
    /** Read at the start of each guarded call; names the company whose rows a refusal wipes. */
    private val company: () -> String?,
) : AoaRepository {

    override suspend fun feed(query: FeedQuery): FeedPage {
        val page = refusalWipes { delegate.feed(query) }
        // Reached only after a successful fetch, since a refusal rethrows, so a failed page never
        // overwrites a cached one.
        keyFor(query)?.let { key -> cache.put(key, page) }
        return page
    }

    override suspend fun act(request: ActionRequest, idempotencyKey: String): ActionResult =
        refusalWipes { delegate.act(request, idempotencyKey) }

    /** Runs [block]; if it is refused with 401/403, wipes the current company's cached rows and
     *  rethrows. */
    private inline fun <T> refusalWipes(block: () -> T): T {
        // Read before the call runs, so a switch of company while the request is in flight still
        // wipes the rows of the company that made it.
        val company = company()
        // The function is inline, so the suspending delegate calls can run inside the lambda.
        return try {
            block()
        } catch (e: ApiException) {
            // Only 401/403 wipe rows; any other status is rethrown with the cache left as it was.
            // With no current company, nothing is wiped.
            if (e.statusCode == 401 || e.statusCode == 403) company?.let(cache::clearCompany)
            throw e
        }
    }

    /**
     * Each event is applied to the cache before the collector receives it.
     */
    override fun events(session: String): Flow<FeedEvent> =
        delegate.events(session).onEach { cache.apply(it) }

    override suspend fun capabilities(): Capabilities = delegate.capabilities()

    override suspend fun companies(): List<Company> = delegate.companies()

    // Attachment bytes and card image models pass straight through, uncached.
    override suspend fun fetchBytes(urlOrPath: String): ByteArray = delegate.fetchBytes(urlOrPath)

    override suspend fun imageModel(urlOrPath: String): Any = delegate.imageModel(urlOrPath)

    override suspend fun upload(upload: DocumentUpload, idempotencyKey: String): DocumentAccepted =
        delegate.upload(upload, idempotencyKey)

    override suspend fun health(): Health = delegate.health()

    override suspend fun me(): Me = delegate.me()
}
