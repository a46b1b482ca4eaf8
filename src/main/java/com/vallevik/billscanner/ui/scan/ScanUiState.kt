package com.vallevik.billscanner.ui.scan

import com.vallevik.billscanner.data.upload.UploadQueue

/**
 * One UI state for the whole scan screen.
 *
 * [queue] holds the images still waiting on this screen; [current] is the first of them.
 */
data class ScanUiState(
    val queue: List<PendingImage> = emptyList(),
    // Submissions currently in flight.
    val queueing: Int = 0,
    val message: String? = null,
    val warning: QualityWarning? = null,
    // warnings beyond the first one
    val moreWarnings: List<QualityWarning> = emptyList(),
    val openBillCardId: String? = null,
    val paymentDefault: PaymentDefault? = null,
    val payment: UploadQueue.PaymentChoice? = null,
    val scanOptions: ScanOptions? = null,
    val departmentId: String? = null,
    val projectId: String? = null,
) {
    /**
     * Null once the queue is empty.
     */
    val current: PendingImage? get() = queue.firstOrNull()
    /**
     * Derived from the count, so two overlapping submissions keep this true until both finish;
     * only zero reads as idle.
     */
    val submitting: Boolean get() = queueing > 0
}
