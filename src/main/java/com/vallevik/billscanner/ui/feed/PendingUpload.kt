package com.vallevik.billscanner.ui.feed

/** A locally held scan upload as shown in the feed. */
data class PendingUpload(
    val uploadId: Long,
    val phase: UploadPhase,
    val sessionId: String,
    val capturedAt: Long,
    val attempts: Int,
    val note: String?,
    val documentId: String?,
    /** The local capture file, if any. */
    val imagePath: String? = null,
) {
    /**
     * Only FAILED uploads offer a retry; a HELD one waits on a decision through needsDecision
     * instead.
     */
    val canRetry: Boolean
        get() = phase == UploadPhase.FAILED

    val needsDecision: Boolean
        get() = phase == UploadPhase.HELD

    /** A processing upload without a document link still shows as waiting. */
    val displayPhase: UploadPhase
        get() = if (documentId == null && phase == UploadPhase.PROCESSING) UploadPhase.WAITING else phase
}
