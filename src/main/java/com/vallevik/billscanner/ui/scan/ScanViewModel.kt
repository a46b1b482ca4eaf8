package com.vallevik.billscanner.ui.scan

import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallevik.billscanner.ScanTrace
import com.vallevik.billscanner.aoa.model.Card
import com.vallevik.billscanner.aoa.model.FeedEvent
import com.vallevik.billscanner.data.db.UploadEntity
import com.vallevik.billscanner.data.db.UploadStatus
import com.vallevik.billscanner.data.upload.PreparedPage
import com.vallevik.billscanner.data.upload.Queued
import com.vallevik.billscanner.data.upload.ScanSession
import com.vallevik.billscanner.data.upload.UploadQueue
import com.vallevik.billscanner.reading.Problem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A page taken but not yet sent. The image is kept to preview and to retake.
 */
data class PendingImage(
    val uri: Uri,
    val source: ImageSource,
    /** Follows this page through every event log, so one failure can be traced end to end. */
    val traceId: String = ScanTrace.newId(),
)

/** A page that scanned but did not read well, shown to the helper as one warning. */
data class QualityWarning(
    val uploadId: Long,
    val problems: List<Problem>,
    val source: ImageSource,
)

/**
 * Drives [UploadQueue] from the scan screen: photos taken/picked are enqueued immediately;
 * a quality warning appears and the helper can send anyway or retake without losing the queue.
 */
class ScanViewModel(
    private val uploads: UploadQueue,
    private val scanSession: ScanSession,
    private val companyId: () -> String?,
    savedState: SavedStateHandle,
    /**
    * The company-setup card, fetched for the payment default. Optional: without it no payment
    * default is set.
    */
    private val companyCard: (suspend () -> Card?)? = null,
    /**
    * The scan options — department/project lists for the pickers. Optional for the same reason:
    * without them [ScanUiState.scanOptions] stays null.
    */
    private val scanOptions: (suspend () -> JsonObject?)? = null,
    /**
    * Live reading events, when the platform has them. They feed [readingWords].
    */
    private val events: Flow<FeedEvent>? = null,
) : ViewModel() {
    // Declared before the init blocks: their launches run at once and may update it before suspending.
    private val _state = MutableStateFlow(ScanUiState())
    val state: StateFlow<ScanUiState> = _state.asStateFlow()

    /**
     * Per-document reading words keyed by [FeedEvent.BillReading.documentId] (or
     * [FeedEvent.BillReading.cardId] without its `bill_summary:` prefix as a fallback). Only the
     * latest word per document is kept.
     */
    private val _readingWords = MutableStateFlow<Map<String, String>>(emptyMap())
    val readingWords: StateFlow<Map<String, String>> = _readingWords.asStateFlow()

    init {
        if (events != null) {
            viewModelScope.launch {
                events.collect { event ->
                    when (event) {
                        is FeedEvent.BillReading -> {
                            // Events without a document id are keyed by the card id with its
                            // bill_summary: prefix stripped.
                            val key = event.documentId ?: event.cardId.removePrefix("bill_summary:")
                            // Missing or blank words are ignored, so the last readable word for
                            // the document stays.
                            val word = event.statusWord?.takeIf { it.isNotBlank() }
                            if (word != null) {
                                // Adding a pair whose key is already present replaces the earlier
                                // word.
                                _readingWords.update { it + (key to word) }
                            }
                        }
                        else -> Unit
                    }
                }
            }
        }

        if (scanOptions != null) {
            viewModelScope.launch {
                // A failed fetch or a null result leaves scanOptions null; so does JSON that
                // ScanOptions.from turns into null.
                val json = runCatching { scanOptions() }.getOrNull() ?: return@launch
                ScanOptions.from(json)?.let { options ->
                    _state.update { it.copy(scanOptions = options) }
                }
            }
        }

        if (companyCard != null) {
            viewModelScope.launch {
                /** A readable string from a settings field; null for missing, blank or wrong-typed values. */
                fun JsonObject.text(key: String): String? =
                    (this[key] as? JsonPrimitive)
                        ?.takeIf { it !is JsonNull }
                        ?.content?.takeIf { it.isNotBlank() }

                // Missing or unreadable defaults leave the payment default unset.
                val default = runCatching { companyCard() }.getOrNull()?.body
                    ?.get("payment_default") as? JsonObject ?: return@launch
                // Both label and payment_status are required; paid_by is optional, and the method
                // is read from payment_method, falling back to method.
                val label = default.text("label") ?: return@launch
                val status = default.text("payment_status") ?: return@launch
                _state.update {
                    it.copy(
                        paymentDefault = PaymentDefault(
                            label = label,
                            paymentStatus = status,
                            paidBy = default.text("paid_by"),
                            paymentMethod = default.text("payment_method") ?: default.text("method"),
                        ),
                    )
                }
            }
        }
    }

    val sessionId = scanSession.current(companyId())

    /**
     * WhileSubscribed(5_000) keeps the observation alive for 5 seconds after the last collector
     * leaves, so a brief gap does not restart it.
     */
    val sessionUploads: StateFlow<List<UploadEntity>> = uploads.observeSession(sessionId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    init {
        // Show a message whenever a newly queued page turns out to duplicate one already in the
        // session. Diff against the last observed set so we only notify on *new* duplicates
        // (otherwise every observation tick re-fires the message).
        viewModelScope.launch {
            // Null until the first emission, which only records a baseline; duplicates already in
            // the session when the screen opens never produce a message.
            var lastDupIds: Set<Long>? = null
            uploads.observeSession(sessionId).collect { all ->
                val dups = all.filter { it.status == UploadStatus.DUPLICATE }
                val prev = lastDupIds
                if (prev != null) {
                    // When several new duplicates arrive in one emission, only the last of them is
                    // announced.
                    dups.lastOrNull { it.id !in prev }?.let { fresh ->
                        _state.update {
                            it.copy(
                                message = duplicateMessage(fresh),
                                openBillCardId = fresh.alreadyInCardId,
                            )
                        }
                    }
                }
                // The union keeps ids that have since left the DUPLICATE status, so a row that
                // turns duplicate again is not announced twice. Example: prev {1, 2} and current
                // duplicates {2, 3} give {1, 2, 3}.
                lastDupIds = dups.map { it.id }.toSet() + (prev ?: emptySet())
            }
        }
    }

    // Background preparation of each pending page, keyed by trace id.
    private val preparing = mutableMapOf<String, Deferred<PreparedPage>>()

    fun setDepartment(id: String?) = _state.update { it.copy(departmentId = id) }

    fun setProject(id: String?) = _state.update { it.copy(projectId = id) }

    fun setPayment(choice: UploadQueue.PaymentChoice?) = _state.update { it.copy(payment = choice) }

    /**
    * Queue pages. Nothing is awaited here: preparation of each page starts now in the background
    * and every page is handed to [submit] right away.
    */
    fun onImages(uris: List<Uri>, source: ImageSource) {
        // An empty pick changes nothing and submits nothing.
        if (uris.isEmpty()) return
        val images = uris.map { PendingImage(it, source) }
        images.forEach { image ->
            ScanTrace.start(image.traceId)
            preparing[image.traceId] = viewModelScope.async { uploads.prepare(image.uri, image.traceId) }
        }
        _state.update {
            // New pages go ahead of older pending ones, and the repeat below submits exactly that
            // many heads. Example: queue [C] plus new [A, B] gives [A, B, C]; two submits send A
            // then B and leave C under review.
            it.copy(queue = images + it.queue)
        }
        repeat(images.size) { submit() }
    }

    /**
    * Hand the head of the queue to the upload queue. Its background preparation, if any, is
    * awaited in the coroutine, so scanning continues meanwhile.
    */
    fun submit() {
        val current = _state.value.current ?: return
        // Removed so only one owner awaits this preparation; a later dropPrepared for the page
        // finds nothing. Null means enqueue gets no prepared page.
        val prepared = preparing.remove(current.traceId)
        // Payment, department and project are read now, so picker changes made while this page is
        // being queued do not apply to it.
        val payment = _state.value.payment
        val departmentId = _state.value.departmentId
        val projectId = _state.value.projectId
        // The queueing count rises here, and every outcome in the coroutine lowers it by one,
        // except cancellation, which is rethrown.
        _state.update { it.copy(queue = it.queue.drop(1), queueing = it.queueing + 1) }

        viewModelScope.launch {
            try {
                // The session is read again at send time rather than taken from sessionId.
                val sessionId = scanSession.current(companyId())
                ScanTrace.mark(current.traceId, "preview")
                // Card id and label are left to their defaults.
                when (
                    val result = uploads.enqueue(
                        sessionId,
                        current.uri,
                        payment = payment,
                        departmentId = departmentId,
                        projectId = projectId,
                        traceId = current.traceId,
                        prepared = prepared?.await(),
                    )
                ) {
                    is Queued.Added -> _state.update { state ->
                        // One warning at a time: the latest is shown, the rest wait behind it.
                        val warned = result.quality?.takeIf { it.poor }?.let { q ->
                            QualityWarning(result.uploadId, q.problems, current.source)
                        }
                        // A warning already on screen stays; a new poor result waits behind it in
                        // moreWarnings, oldest first.
                        state.copy(
                            queueing = state.queueing - 1,
                            warning = state.warning ?: warned,
                            moreWarnings = if (state.warning != null && warned != null) {
                                state.moreWarnings + warned
                            } else {
                                state.moreWarnings
                            },
                            message = if (result.quality?.poor == true) null else "Queued to send",
                        )
                    }
                    is Queued.AlreadyHave -> _state.update {
                        it.copy(
                            queueing = it.queueing - 1,
                            message = alreadyHaveMessage(result.existing),
                        )
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is not a queueing failure: rethrow it instead of showing an error.
                throw error
            } catch (error: Exception) {
                _state.update {
                    it.copy(
                        queueing = it.queueing - 1,
                        message = "Could not queue it: ${error.message}",
                    )
                }
            }
        }
    }

    /** Re-attempt an upload: a held one is released, any other is retried. */
    fun retryUpload(uploadId: Long) {
        viewModelScope.launch {
            // Looked up in the shared snapshot; an upload not found there is retried, not
            // released.
            val entity = sessionUploads.value.firstOrNull { it.id == uploadId }
            if (entity?.status == UploadStatus.HELD) uploads.release(uploadId) else uploads.retry(uploadId)
        }
    }

    /** Remove a queued upload. */
    fun discardUpload(uploadId: Long) {
        viewModelScope.launch { uploads.discard(uploadId) }
    }

    /** The helper decided the reading quality is acceptable: release the held upload. */
    fun sendAnyway() {
        val warning = _state.value.warning ?: return
        _state.update {
            // The next waiting warning takes its place at once; the state does not wait for the
            // release to finish.
            it.copy(warning = it.moreWarnings.firstOrNull(), moreWarnings = it.moreWarnings.drop(1), message = "Queued to send")
        }
        viewModelScope.launch { uploads.release(warning.uploadId) }
    }

    /** Discard the held file and hand back the source to retake — all without losing the queue. */
    fun retakeWarned(): ImageSource? {
        val warning = _state.value.warning ?: return null
        _state.update {
            // As in sendAnyway, the next waiting warning is shown before the discard runs.
            it.copy(warning = it.moreWarnings.firstOrNull(), moreWarnings = it.moreWarnings.drop(1))
        }
        viewModelScope.launch { uploads.discard(warning.uploadId) }
        return warning.source
    }

    /** Reject the page now under review: drop its prepared record, keep the rest. */
    fun retake(): ImageSource? {
        val current = _state.value.current ?: return null
        _state.update { it.copy(queue = it.queue.drop(1)) }
        dropPrepared(current)
        return current.source
    }

    /** Empty the capture queue without queueing anything. Already-queued pages are untouched. */
    fun discardQueue() {
        val pending = _state.value.queue
        _state.update { it.copy(queue = emptyList()) }
        // The list is read before clearing so each discarded page's preparation can still be
        // released.
        pending.forEach(::dropPrepared)
    }

    /**
    * Release the background work for a discarded page: once its preparation finishes, the
    * prepared record is discarded. Failures are ignored.
    */
    private fun dropPrepared(image: PendingImage) {
        // Removed so a page already handed to submit, or already dropped, is not discarded twice.
        val deferred = preparing.remove(image.traceId) ?: return
        // A failure of either the preparation or the discard is swallowed.
        viewModelScope.launch { runCatching { uploads.discardPrepared(deferred.await()) } }
    }

    /** Close the current scan session. */
    fun finishRun() {
        scanSession.finish()
    }

    fun showMessage(message: String) = _state.update { it.copy(message = message) }

    /**
     * openBillCardId is cleared with the message because the two are shown together.
     */
    fun messageShown() = _state.update { it.copy(message = null, openBillCardId = null) }

    private fun alreadyHaveMessage(existing: UploadEntity): String =
        "This page is already waiting to upload."
}
