package com.vallevik.billscanner.data.upload

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.BillScannerApp
import com.vallevik.billscanner.ScanTrace
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.CardStatus
import com.vallevik.billscanner.aoa.net.ApiException
import com.vallevik.billscanner.aoa.net.DocumentUpload
import com.vallevik.billscanner.aoa.net.userMessage
import com.vallevik.billscanner.aoa.repo.AoaRepository
import com.vallevik.billscanner.data.db.AppDatabase
import com.vallevik.billscanner.data.db.BillStatus
import com.vallevik.billscanner.data.db.UploadEntity
import com.vallevik.billscanner.data.db.UploadStatus
import com.vallevik.billscanner.data.db.deleteBillForUpload
import com.vallevik.billscanner.data.db.deleteUpload
import com.vallevik.billscanner.data.db.insertUpload
import com.vallevik.billscanner.data.db.nextRetryAt
import com.vallevik.billscanner.data.db.nextUploadDue
import com.vallevik.billscanner.data.db.recordScannedBill
import com.vallevik.billscanner.data.db.requeueInterrupted
import com.vallevik.billscanner.data.db.updateBillForDocument
import com.vallevik.billscanner.data.db.updateBillForUpload
import com.vallevik.billscanner.data.db.updateUpload
import com.vallevik.billscanner.data.db.upload
import com.vallevik.billscanner.data.db.uploadWithHash
import com.vallevik.billscanner.data.db.uploads
import com.vallevik.billscanner.data.files.ImageStore
import com.vallevik.billscanner.reading.Quality
import com.vallevik.billscanner.reading.QualityCheck
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The ScanTrace key for an upload. */
fun uploadKey(id: Long): String = "upload:$id"

/** A page copied into the app and checked, ready to be queued. */
class PreparedPage(
    val path: String,
    /** SHA-256 of the image bytes. */
    val hash: String,
    val quality: Quality,
)

/** What [UploadQueue.enqueue] did with a page. */
sealed interface Queued {
    /** A new upload; [quality] says whether it is held for the user's decision. */
    data class Added(val uploadId: Long, val quality: Quality?) : Queued

    /** The same picture is already in this session. */
    data class AlreadyHave(val existing: UploadEntity) : Queued
}

/**
 * The upload queue: pages are kept in the database and sent to the server in the background, one
 * at a time, oldest first. A failed send is recorded (attempts, last error) and, when the fault was
 * the connection or the server, tried again by itself a few times; after that it waits for the
 * user's retry. A poor page waits HELD until the user releases it.
 */
class UploadQueue(
    context: Context,
    private val database: AppDatabase,
    private val imageStore: ImageStore,
    /** The server layer, read at send time so a mode or company switch applies to the next page. */
    private val server: () -> AoaRepository = {
        (context.applicationContext as BillScannerApp).container.aoa.current()
    },
) {
    /** How the pages' bill is paid, as chosen on the scan screen; null leaves it to the company default. */
    enum class PaymentChoice(val label: String) {
        PAID("Paid"),
        UNPAID("Not paid"),
        TO_BE_DECIDED("To be decided"),
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Plain SQLite has no observers: every write bumps this, and observers read again.
    private val changes = MutableStateFlow(0L)
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private val enqueueLock = Mutex()
    // One at a time, in the order the cards were seen, so an older card never overwrites a newer one.
    private val following = Dispatchers.IO.limitedParallelism(1)

    init {
        scope.launch { work() }
    }

    /** The pages of one session, oldest first, kept current. */
    fun observeSession(sessionId: String): Flow<List<UploadEntity>> =
        changes.map { database.uploads(sessionId) }.flowOn(Dispatchers.IO)

    /** Every page on the phone, oldest first, kept current. */
    fun observeAll(): Flow<List<UploadEntity>> = changes.map { database.uploads() }.flowOn(Dispatchers.IO)

    /** Copies the page into the app's image store and checks its quality. */
    suspend fun prepare(uri: Uri, traceId: String): PreparedPage = withContext(Dispatchers.IO) {
        val file = imageStore.copy(uri)
        val page = PreparedPage(file.path, sha256(file), QualityCheck.check(file))
        ScanTrace.mark(traceId, "prepared" + if (page.quality.poor) " (poor: ${page.quality.problems})" else "")
        page
    }

    /**
     * Queues a page of [sessionId]: HELD when its quality is poor, otherwise QUEUED for sending.
     * Null [payment] leaves the payment to the company's default.
     */
    suspend fun enqueue(
        sessionId: String,
        uri: Uri,
        payment: PaymentChoice?,
        departmentId: String?,
        projectId: String?,
        traceId: String,
        prepared: PreparedPage?,
    ): Queued = withContext(Dispatchers.IO) {
        val page = prepared ?: prepare(uri, traceId)
        // One at a time, so two copies of a picture handed in together are still seen as one.
        enqueueLock.withLock { add(sessionId, page, payment, departmentId, projectId, traceId) }
    }

    private fun add(
        sessionId: String,
        page: PreparedPage,
        payment: PaymentChoice?,
        departmentId: String?,
        projectId: String?,
        traceId: String,
    ): Queued {
        database.uploadWithHash(sessionId, page.hash)?.let { existing ->
            imageStore.delete(page.path)
            return Queued.AlreadyHave(existing)
        }
        val capturedAt = System.currentTimeMillis()
        val id = database.insertUpload(
            ContentValues().apply {
                put("session_id", sessionId)
                put("image_path", page.path)
                put("image_hash", page.hash)
                put("captured_at", capturedAt)
                put("status", (if (page.quality.poor) UploadStatus.HELD else UploadStatus.QUEUED).name)
                put("payment", payment?.name)
                put("department_id", departmentId)
                put("project_id", projectId)
                put("trace_id", traceId)
                put("idempotency_key", UUID.randomUUID().toString())
            },
        )
        database.recordScannedBill(id, sessionId, page.path, capturedAt)
        ScanTrace.mark(traceId, "queued as ${uploadKey(id)}")
        changed()
        return Queued.Added(id, page.quality)
    }

    /** The user sends a held page anyway. */
    suspend fun release(uploadId: Long) = requeue(uploadId, UploadStatus.HELD)

    /** The user tries a failed page again, now. */
    suspend fun retry(uploadId: Long) = requeue(uploadId, UploadStatus.FAILED)

    /** Removes a page from the queue, with its image and its local bill. */
    suspend fun discard(uploadId: Long) = withContext(Dispatchers.IO) {
        val upload = database.upload(uploadId) ?: return@withContext
        database.deleteUpload(uploadId)
        database.deleteBillForUpload(uploadId)
        imageStore.delete(upload.imagePath)
        changed()
    }

    /**
     * The bills follow their cards as the app sees them (feed or stream): matched by document id,
     * a bill takes the status its card's [Card.cardStatus] tells of (being read, read, doubtful, read
     * failed), and the reading's failure message.
     */
    fun follow(cards: List<Card>) {
        scope.launch(following) {
            runCatching {
                cards.forEach { card ->
                    val documentId = (card.body["document_id"] as? JsonPrimitive)?.content ?: return@forEach
                    val status = when (card.cardStatus) {
                        CardStatus.PROCESSING -> BillStatus.PROCESSING
                        CardStatus.FAILED -> BillStatus.FAILED
                        CardStatus.NEEDS_REVIEW -> BillStatus.NEEDS_REVIEW
                        CardStatus.AWAITING_APPROVAL, CardStatus.APPROVED, CardStatus.POSTED, CardStatus.REJECTED, CardStatus.DONE -> BillStatus.DONE
                        else -> return@forEach
                    }
                    val error = ((card.body["read_failed"] as? JsonObject)?.get("message") as? JsonPrimitive)?.content
                    database.updateBillForDocument(documentId, status, error)
                }
            }.onFailure { AppLog.e(TAG, "Could not follow the bill cards", it) }
        }
    }

    /** Drops a prepared page that was never queued. */
    suspend fun discardPrepared(page: PreparedPage) = withContext(Dispatchers.IO) {
        imageStore.delete(page.path)
    }

    private suspend fun requeue(uploadId: Long, from: UploadStatus) = withContext(Dispatchers.IO) {
        if (database.upload(uploadId)?.status != from) return@withContext
        database.updateUpload(
            uploadId,
            ContentValues().apply {
                put("status", UploadStatus.QUEUED.name)
                putNull("next_attempt_at")
            },
        )
        database.updateBillForUpload(uploadId, BillStatus.PENDING)
        changed()
    }

    private fun changed() {
        changes.update { it + 1 }
        wake.trySend(Unit)
    }

    /** The sender: one page at a time while any is due, then waits for a new one or a retry time. */
    private suspend fun work() {
        runCatching { database.requeueInterrupted() }.onFailure { AppLog.e(TAG, "Could not requeue interrupted uploads", it) }
        while (scope.isActive) {
            try {
                val next = database.nextUploadDue(System.currentTimeMillis())
                if (next != null) {
                    send(next)
                    continue
                }
                val wait = database.nextRetryAt()?.let { (it - System.currentTimeMillis()).coerceAtLeast(1) }
                if (wait == null) wake.receive() else withTimeoutOrNull(wait) { wake.receive() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A database fault: wait a little rather than spin.
                AppLog.e(TAG, "Upload queue fault", e)
                delay(RETRY_AFTER_MS)
            }
        }
    }

    private suspend fun send(upload: UploadEntity) {
        val attempt = upload.attempts + 1
        database.updateUpload(
            upload.id,
            ContentValues().apply {
                put("status", UploadStatus.UPLOADING.name)
                put("attempts", attempt)
                putNull("next_attempt_at")
            },
        )
        changed()
        val trace = upload.traceId ?: uploadKey(upload.id)
        ScanTrace.mark(trace, "upload attempt $attempt")
        val values = ContentValues()
        try {
            val path = upload.imagePath ?: throw IOException("The page's picture is missing")
            val accepted = server().upload(
                DocumentUpload(
                    bytes = File(path).readBytes(),
                    fileName = File(path).name,
                    mimeType = imageStore.mimeType(path),
                    sessionId = upload.sessionId,
                    departmentId = upload.departmentId,
                    projectId = upload.projectId,
                    payment = upload.payment,
                    capturedAt = upload.capturedAt,
                ),
                upload.idempotencyKey,
            )
            values.put("document_id", accepted.documentId)
            values.putNull("last_error")
            if (accepted.duplicate) {
                values.put("status", UploadStatus.DUPLICATE.name)
                values.put("already_in_card_id", accepted.cardId)
                values.put("already_in_label", accepted.label)
                values.put("duplicate_message", accepted.message)
                database.updateBillForUpload(upload.id, BillStatus.DONE, accepted.documentId, duplicate = true)
            } else {
                values.put("status", UploadStatus.DONE.name)
                database.updateBillForUpload(upload.id, BillStatus.PROCESSING, accepted.documentId)
            }
            ScanTrace.mark(trace, "sent as ${accepted.documentId}" + if (accepted.duplicate) " (duplicate)" else "")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The connection or the server may come back; a refusal will not, so it waits for the user.
            val transient = e is IOException ||
                (e is ApiException && (e.statusCode == 408 || e.statusCode == 429 || e.statusCode >= 500))
            val message = userMessage(e)
            AppLog.w(TAG, "${uploadKey(upload.id)} attempt $attempt failed: ${e.message}", e)
            values.put("status", UploadStatus.FAILED.name)
            values.put("last_error", message)
            if (transient && attempt < AUTO_ATTEMPTS) {
                values.put("next_attempt_at", System.currentTimeMillis() + RETRY_AFTER_MS * (1L shl (attempt - 1)))
            }
            database.updateBillForUpload(upload.id, BillStatus.FAILED, error = message)
        }
        database.updateUpload(upload.id, values)
        changed()
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private companion object {
        const val TAG = "UploadQueue"
        /** Sends tried in all before a failing page waits for the user. */
        const val AUTO_ATTEMPTS = 4
        /** The first wait before a failed page is tried again; it doubles with each attempt. */
        const val RETRY_AFTER_MS = 5_000L
    }
}
