package com.vallevik.billscanner.data.db

import android.content.ContentValues
import android.database.Cursor

/** Where a queued page stands on its way to the server. */
enum class UploadStatus {
    /** The phone judged the picture poor; it waits until the user sends it anyway. */
    HELD,
    QUEUED,
    UPLOADING,
    /** The last attempt failed; see [UploadEntity.lastError]. */
    FAILED,
    /** The server took it as a new document. */
    DONE,
    /** The server already had this page; it is the bill named by [UploadEntity.alreadyInCardId]. */
    DUPLICATE,
}

/** One page in the upload queue, as stored in the `uploads` table. */
data class UploadEntity(
    val id: Long,
    val sessionId: String,
    /** The app's own copy of the page (see ImageStore). */
    val imagePath: String?,
    /** SHA-256 of the image bytes, so the same page queued twice in a session is noticed. */
    val imageHash: String?,
    /** Epoch milliseconds. */
    val capturedAt: Long,
    val status: UploadStatus,
    val attempts: Int = 0,
    val lastError: String? = null,
    /** When a failed upload is tried again by itself; null when it waits for the user. */
    val nextAttemptAt: Long? = null,
    /** The server's document for this page, once sent. */
    val documentId: String? = null,
    val alreadyInCardId: String? = null,
    val alreadyInLabel: String? = null,
    val duplicateMessage: String? = null,
    val payment: String? = null,
    val departmentId: String? = null,
    val projectId: String? = null,
    val traceId: String? = null,
    /** Sent with every attempt, so a retry after a lost answer does not make a second document. */
    val idempotencyKey: String,
)

/** The upload queue's table, created by [AppDatabase.onCreate]. */
internal val UPLOAD_TABLES: List<String> = listOf(
    """
    CREATE TABLE uploads (
        id INTEGER PRIMARY KEY AUTOINCREMENT,
        session_id TEXT NOT NULL,
        image_path TEXT,
        image_hash TEXT,
        captured_at INTEGER NOT NULL,
        status TEXT NOT NULL,
        attempts INTEGER NOT NULL DEFAULT 0,
        last_error TEXT,
        next_attempt_at INTEGER,
        document_id TEXT,
        already_in_card_id TEXT,
        already_in_label TEXT,
        duplicate_message TEXT,
        payment TEXT,
        department_id TEXT,
        project_id TEXT,
        trace_id TEXT,
        idempotency_key TEXT NOT NULL
    )
    """.trimIndent(),
    "CREATE INDEX uploads_session ON uploads(session_id)",
)

private fun Cursor.text(column: String): String? =
    getColumnIndexOrThrow(column).let { if (isNull(it)) null else getString(it) }

private fun Cursor.toUpload() = UploadEntity(
    id = getLong(getColumnIndexOrThrow("id")),
    sessionId = text("session_id")!!,
    imagePath = text("image_path"),
    imageHash = text("image_hash"),
    capturedAt = getLong(getColumnIndexOrThrow("captured_at")),
    status = UploadStatus.valueOf(text("status")!!),
    attempts = getInt(getColumnIndexOrThrow("attempts")),
    lastError = text("last_error"),
    nextAttemptAt = text("next_attempt_at")?.toLong(),
    documentId = text("document_id"),
    alreadyInCardId = text("already_in_card_id"),
    alreadyInLabel = text("already_in_label"),
    duplicateMessage = text("duplicate_message"),
    payment = text("payment"),
    departmentId = text("department_id"),
    projectId = text("project_id"),
    traceId = text("trace_id"),
    idempotencyKey = text("idempotency_key")!!,
)

private fun AppDatabase.queryUploads(where: String?, args: Array<String>?, limit: String? = null): List<UploadEntity> =
    readableDatabase.query("uploads", null, where, args, null, null, "id", limit).use { c ->
        buildList { while (c.moveToNext()) add(c.toUpload()) }
    }

internal fun AppDatabase.insertUpload(values: ContentValues): Long = writableDatabase.insertOrThrow("uploads", null, values)

internal fun AppDatabase.updateUpload(id: Long, values: ContentValues) {
    writableDatabase.update("uploads", values, "id = ?", arrayOf(id.toString()))
}

internal fun AppDatabase.deleteUpload(id: Long) {
    writableDatabase.delete("uploads", "id = ?", arrayOf(id.toString()))
}

internal fun AppDatabase.upload(id: Long): UploadEntity? = queryUploads("id = ?", arrayOf(id.toString())).firstOrNull()

/** A session's pages, oldest first; every page when [sessionId] is null. */
internal fun AppDatabase.uploads(sessionId: String? = null): List<UploadEntity> =
    if (sessionId == null) queryUploads(null, null) else queryUploads("session_id = ?", arrayOf(sessionId))

internal fun AppDatabase.uploadWithHash(sessionId: String, hash: String): UploadEntity? =
    queryUploads("session_id = ? AND image_hash = ?", arrayOf(sessionId, hash)).firstOrNull()

/** The next page to send: the oldest queued one, or a failed one whose retry time has come. */
internal fun AppDatabase.nextUploadDue(now: Long): UploadEntity? = queryUploads(
    "status = ? OR (status = ? AND next_attempt_at <= ?)",
    arrayOf(UploadStatus.QUEUED.name, UploadStatus.FAILED.name, now.toString()),
    limit = "1",
).firstOrNull()

/** The earliest time a failed page is to be tried again by itself. */
internal fun AppDatabase.nextRetryAt(): Long? =
    readableDatabase.rawQuery(
        "SELECT MIN(next_attempt_at) FROM uploads WHERE status = ? AND next_attempt_at IS NOT NULL",
        arrayOf(UploadStatus.FAILED.name),
    ).use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null }

/** Pages left UPLOADING when the app stopped go back to the queue. */
internal fun AppDatabase.requeueInterrupted() {
    writableDatabase.update(
        "uploads",
        ContentValues().apply { put("status", UploadStatus.QUEUED.name) },
        "status = ?",
        arrayOf(UploadStatus.UPLOADING.name),
    )
}
