package com.vallevik.billscanner.aoa.repo

import com.vallevik.billscanner.aoa.model.ActionRequest
import com.vallevik.billscanner.aoa.model.ActionResult
import com.vallevik.billscanner.aoa.model.DocumentAccepted
import com.vallevik.billscanner.aoa.model.FeedPage
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.net.ApiException
import com.vallevik.billscanner.aoa.net.DocumentUpload

/**
 * Passes every call to [delegate]; when a company call is refused with 403, the company it was
 * made for (the one the user is apparently no longer a member of) goes to [onForbidden] before
 * the error is rethrown.
 */
class RecoveringRepository(
    private val delegate: AoaRepository,
    private val onForbidden: (companyId: String?) -> Unit,
) : AoaRepository by delegate {

    override suspend fun feed(query: FeedQuery): FeedPage = recovering { delegate.feed(query) }

    override suspend fun act(request: ActionRequest, idempotencyKey: String): ActionResult =
        recovering { delegate.act(request, idempotencyKey) }

    override suspend fun upload(upload: DocumentUpload, idempotencyKey: String): DocumentAccepted =
        recovering { delegate.upload(upload, idempotencyKey) }

    override suspend fun fetchBytes(urlOrPath: String): ByteArray = recovering { delegate.fetchBytes(urlOrPath) }

    private inline fun <T> recovering(block: () -> T): T = try {
        block()
    } catch (e: ApiException) {
        if (e.statusCode == 403) onForbidden(e.companyId)
        throw e
    }
}
