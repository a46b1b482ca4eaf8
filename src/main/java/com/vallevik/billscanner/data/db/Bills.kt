package com.vallevik.billscanner.data.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Where a local bill stands: on the phone, at the server, read, doubtful or failed. */
enum class BillStatus { DONE, FAILED, NEEDS_REVIEW, PROCESSING, PENDING }

/**
 * One bill the phone keeps: the page it scanned (image and scan session), what the server made of
 * it (status, document id, duplicate mark, error) and, from the exports table, when it was last
 * exported (null = not yet).
 */
data class BillEntity(
    val id: Long,
    val uploadId: Long?,
    val sessionId: String,
    val imagePath: String?,
    val capturedAt: Long,
    val status: BillStatus,
    val documentId: String?,
    val duplicate: Boolean,
    val error: String?,
    val exportedAt: Long?,
)

/** One line of a bill. */
data class BillItem(
    val id: Long,
    val billId: Long,
    val position: Int,
    val description: String,
    val quantity: Double?,
    val amount: Double?,
)

/** A value of a bill changed after it was read: which field, from what, to what, and when. */
data class BillCorrection(
    val id: Long,
    val billId: Long,
    val field: String,
    val oldValue: String?,
    val newValue: String?,
    val correctedAt: Long,
)

/** Table names, for the archive, the exporter and backup/restore (children first, bills last). */
internal const val BILLS = "bills"
internal const val BILL_ITEMS = "bill_items"
internal const val BILL_CORRECTIONS = "bill_corrections"
internal const val BILL_EXPORTS = "bill_exports"
internal val BILL_TABLE_NAMES = listOf(BILL_ITEMS, BILL_CORRECTIONS, BILL_EXPORTS, BILLS)

/** The archive's tables, created by [AppDatabase.onCreate]. */
internal val BILL_TABLES: List<String> = listOf(
    """CREATE TABLE $BILLS (
        id INTEGER PRIMARY KEY AUTOINCREMENT,
        upload_id INTEGER UNIQUE,
        session_id TEXT NOT NULL,
        image_path TEXT,
        captured_at INTEGER NOT NULL,
        status TEXT NOT NULL,
        document_id TEXT,
        duplicate INTEGER NOT NULL DEFAULT 0,
        error TEXT)""",
    """CREATE TABLE $BILL_ITEMS (
        id INTEGER PRIMARY KEY AUTOINCREMENT,
        bill_id INTEGER NOT NULL,
        position INTEGER NOT NULL,
        description TEXT NOT NULL,
        quantity REAL,
        amount REAL)""",
    """CREATE TABLE $BILL_CORRECTIONS (
        id INTEGER PRIMARY KEY AUTOINCREMENT,
        bill_id INTEGER NOT NULL,
        field TEXT NOT NULL,
        old_value TEXT,
        new_value TEXT,
        corrected_at INTEGER NOT NULL)""",
    // One row per bill per export: the bill's exported mark and the file it went into.
    """CREATE TABLE $BILL_EXPORTS (
        id INTEGER PRIMARY KEY AUTOINCREMENT,
        bill_id INTEGER NOT NULL,
        file_name TEXT NOT NULL,
        exported_at INTEGER NOT NULL)""",
)

private val changes = MutableStateFlow(0L)

/**
 * Bumped after every write to the archive, so lists re-read it. Plain SQLite has no observers,
 * and the writers (scan queue, exporter, restore, delete) are in different classes.
 */
internal val billChanges: StateFlow<Long> = changes.asStateFlow()

internal fun billsChanged() = changes.update { it + 1 }

/** Every bill with its last export time, newest capture first. */
internal const val BILL_QUERY = """SELECT b.*, (SELECT MAX(e.exported_at) FROM $BILL_EXPORTS e WHERE e.bill_id = b.id) AS exported_at
    FROM $BILLS b"""

internal fun Cursor.toBill() = BillEntity(
    id = getLong(getColumnIndexOrThrow("id")),
    uploadId = getColumnIndexOrThrow("upload_id").let { if (isNull(it)) null else getLong(it) },
    sessionId = getString(getColumnIndexOrThrow("session_id")),
    imagePath = getString(getColumnIndexOrThrow("image_path")),
    capturedAt = getLong(getColumnIndexOrThrow("captured_at")),
    // A status this build doesn't know (a newer backup) reads as waiting rather than failing the list.
    status = runCatching { BillStatus.valueOf(getString(getColumnIndexOrThrow("status"))) }.getOrDefault(BillStatus.PENDING),
    documentId = getString(getColumnIndexOrThrow("document_id")),
    duplicate = getInt(getColumnIndexOrThrow("duplicate")) != 0,
    error = getString(getColumnIndexOrThrow("error")),
    exportedAt = getColumnIndexOrThrow("exported_at").let { if (isNull(it)) null else getLong(it) },
)

internal fun <T> Cursor.readAll(row: Cursor.() -> T): List<T> = use { c -> buildList { while (c.moveToNext()) add(c.row()) } }

/** The bills with [where] (SQL on the `b` alias, values as parameters), newest capture first. */
internal fun SQLiteDatabase.queryBills(where: String = "1", args: Array<String> = emptyArray()): List<BillEntity> =
    rawQuery("$BILL_QUERY WHERE $where ORDER BY b.captured_at DESC, b.id DESC", args).readAll { toBill() }

/** A PENDING bill for a page the scan queue just took in. */
fun AppDatabase.recordScannedBill(uploadId: Long, sessionId: String, imagePath: String?, capturedAt: Long) {
    val values = ContentValues().apply {
        put("upload_id", uploadId)
        put("session_id", sessionId)
        put("image_path", imagePath)
        put("captured_at", capturedAt)
        put("status", BillStatus.PENDING.name)
    }
    writableDatabase.insertWithOnConflict(BILLS, null, values, SQLiteDatabase.CONFLICT_IGNORE)
    billsChanged()
}

/** What the server answered for the upload behind a bill. A null document id keeps the one known. */
fun AppDatabase.updateBillForUpload(
    uploadId: Long,
    status: BillStatus,
    documentId: String? = null,
    duplicate: Boolean = false,
    error: String? = null,
) {
    val values = ContentValues().apply {
        put("status", status.name)
        if (documentId != null) put("document_id", documentId)
        put("duplicate", if (duplicate) 1 else 0)
        put("error", error)
    }
    writableDatabase.update(BILLS, values, "upload_id = ?", arrayOf(uploadId.toString()))
    billsChanged()
}

/** What the server made of a document, as its bill card shows it; only a bill that changes is written. */
fun AppDatabase.updateBillForDocument(documentId: String, status: BillStatus, error: String?) {
    val values = ContentValues().apply {
        put("status", status.name)
        put("error", error)
    }
    val where = "document_id = ? AND (status <> ? OR IFNULL(error, '') <> ?)"
    if (writableDatabase.update(BILLS, values, where, arrayOf(documentId, status.name, error.orEmpty())) > 0) billsChanged()
}

/** The page was discarded before it became a bill anywhere: its local bill goes with it. */
fun AppDatabase.deleteBillForUpload(uploadId: Long) {
    val db = writableDatabase
    val ids = db.rawQuery("SELECT id FROM $BILLS WHERE upload_id = ?", arrayOf(uploadId.toString())).readAll { getLong(0) }
    ids.forEach { db.deleteBillRows(it) }
    billsChanged()
}

/** Removes a bill with its items, corrections and export marks (not its image file). */
internal fun SQLiteDatabase.deleteBillRows(id: Long) {
    val args = arrayOf(id.toString())
    beginTransaction()
    try {
        listOf(BILL_ITEMS, BILL_CORRECTIONS, BILL_EXPORTS).forEach { delete(it, "bill_id = ?", args) }
        delete(BILLS, "id = ?", args)
        setTransactionSuccessful()
    } finally {
        endTransaction()
    }
}
