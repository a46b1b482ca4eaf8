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
import com.vallevik.billscanner.aoa.net.DocumentUpload
import kotlinx.coroutines.flow.Flow

/** Everything the app asks of the company's server, whether the real one or the demo data. */
interface AoaRepository {
    suspend fun health(): Health
    suspend fun capabilities(): Capabilities
    suspend fun me(): Me
    suspend fun companies(): List<Company>
    suspend fun feed(query: FeedQuery): FeedPage
    /** Runs an action; a repeat with the same [idempotencyKey] answers the first run's result. */
    suspend fun act(request: ActionRequest, idempotencyKey: String): ActionResult
    suspend fun upload(upload: DocumentUpload, idempotencyKey: String): DocumentAccepted
    /** The live events of the stream session [session]. */
    fun events(session: String): Flow<FeedEvent>
    suspend fun fetchBytes(urlOrPath: String): ByteArray
    /** What an image loader takes for this link. */
    suspend fun imageModel(urlOrPath: String): Any
}
