package com.vallevik.billscanner.ui.feed

import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.data.db.UploadEntity
import com.vallevik.billscanner.data.db.UploadStatus
import kotlinx.serialization.json.JsonPrimitive

/** How long a linked upload stays pending without a matching card (24 hours). */
const val STALE_AFTER_MS: Long = 24 * 60 * 60_000

/**
 * With no else branch, any new status value must be mapped here before this compiles.
 */
fun UploadEntity.phase(): UploadPhase = when (status) {
    UploadStatus.HELD -> UploadPhase.HELD
    UploadStatus.QUEUED -> UploadPhase.WAITING
    UploadStatus.UPLOADING -> UploadPhase.SENDING
    UploadStatus.FAILED -> UploadPhase.FAILED
    // Both finished outcomes wait for a matching card, so both show as processing.
    UploadStatus.DONE, UploadStatus.DUPLICATE -> UploadPhase.PROCESSING
}

/** The card's link back to its source document; null when absent or blank. */
fun Card.documentId(): String? = (body["document_id"] as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() }

/**
 * Local upload rows not yet matched to a card, newest first: optionally limited to one session,
 * minus rows whose document a card or [everMatched] already claims, minus stale linked rows.
 */
fun pendingUploads(
    uploads: List<UploadEntity>,
    cards: List<Card>,
    sessionId: String? = null,
    everMatched: Set<String> = emptySet(),
    now: Long = System.currentTimeMillis(),
): List<PendingUpload> {
    // everMatched keeps a document hidden even after its card has left the current card list.
    val confirmed = cards.mapNotNull { it.documentId() }.toSet() + everMatched
    // A linked row captured exactly STALE_AFTER_MS ago is kept, and one millisecond older is
    // dropped. Rows with equal capture times keep their input order.
    return uploads
        .asSequence()
        .filter { sessionId == null || it.sessionId == sessionId }
        .filter { it.documentId == null || it.documentId !in confirmed }
        // Link-less rows always stay; a linked row whose card never arrived ages out.
        .filter { it.documentId == null || now - it.capturedAt <= STALE_AFTER_MS }
        .map { PendingUpload(it.id, it.phase(), it.sessionId, it.capturedAt, it.attempts, it.lastError, it.documentId, it.imagePath) }
        .sortedByDescending { it.capturedAt }
        .toList()
}

/**
 * Converts one row without the session, match or staleness filters that pendingUploads applies.
 */
fun UploadEntity.toPending(): PendingUpload =
    PendingUpload(id, phase(), sessionId, capturedAt, attempts, lastError, documentId, imagePath)
