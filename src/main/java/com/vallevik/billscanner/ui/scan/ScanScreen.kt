/*
 * Runs a bill scan session as a Compose screen: page images come from the ML Kit document scanner
 * or the multi-image photo picker and are handed to ScanViewModel through onImages, which queues
 * them. The screen reads three flows from the model (state, readingWords and sessionUploads) and
 * sends every user action back as a model call. When an image is current it is previewed with
 * Rescan and Proceed; otherwise the capture buttons and the list of the session's uploads fill
 * that area. The back, top-bar, finish and PDF-import routes all pass through leaving(), which
 * asks before discarding unsubmitted images. sessionStatusLine and duplicateMessage turn
 * UploadEntity rows into display text.
 */
package com.vallevik.billscanner.ui.scan

import android.app.Activity
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.data.db.UploadEntity
import com.vallevik.billscanner.data.db.UploadStatus
import com.vallevik.billscanner.ui.BackTopBar
import com.vallevik.billscanner.ui.appContainer
import com.google.mlkit.vision.documentscanner.GmsDocumentScanner
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.launch

/**
 * Upper bound passed to PickMultipleVisualMedia, so one picker run returns at most this many URIs.
 */
private const val MAX_PICK = 20
/**
 * Test tag on the SnackbarHost, so tests can find transient messages.
 */
const val SCAN_MESSAGE_TAG = "scan-message"
/**
 * Test tag on the list of session pages.
 */
const val SCAN_PAGES_TAG = "scan-pages"

/**
 * Scan session.
 *
 * Pages come from the ML Kit document scanner or from several images picked
 * from the gallery; each image is previewed before it is submitted.
 */
@Composable
fun ScanScreen(
    onBack: () -> Unit,
    onFinish: (String) -> Unit,
    onImportPdf: () -> Unit = {},
    /** Opens the recorded bill card for a page already in Bills. */
    onOpenBill: (String) -> Unit = {}
) {
    val container = appContainer()
    // The initializer runs only when no ScanViewModel exists yet for this owner. The lambdas are
    // therefore captured once and evaluated whenever the model calls them, which keeps the
    // company, payment default and scan options current. createSavedStateHandle gives the model a
    // handle backed by the saved-state registry.
    val model: ScanViewModel = viewModel {
        ScanViewModel(
            uploads = container.uploads,
            scanSession = container.scanSession,
            // Live read of the current company.
            companyId = { container.aoa.session.company.value?.id },
            savedState = createSavedStateHandle(),
            companyCard = { container.aoa.loadPaymentDefault() },
            scanOptions = { container.aoa.loadScanOptions() },
            events = container.aoa.events
        )
    }
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so these
    // values can be stale only while the screen is not visible.
    val state by model.state.collectAsStateWithLifecycle()
    val readingWords by model.readingWords.collectAsStateWithLifecycle()
    val sessionUploads by model.sessionUploads.collectAsStateWithLifecycle()

    // Can be null; launchScanner then returns without doing anything.
    val activity = LocalActivity.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Leaving with an un-submitted queue is destructive, so it is confirmed.
    val pendingLeave = remember { mutableStateOf<(() -> Unit)?>(null) }

    // Reads state.queue at call time. With an empty queue the action runs at once. Otherwise it is
    // parked in pendingLeave, and the dialog at the bottom runs it only after discardQueue.
    fun leaving(action: () -> Unit) {
        if (state.queue.isEmpty()) action() else pendingLeave.value = action
    }

    // The scanner returns one page per run; the client is created once and
    // reused. The time from opening the scanner to the page coming back is logged.
    val scannerOpenedAt = remember { mutableLongStateOf(0L) }
    // Only the JPEG result format is requested, so each returned page carries an imageUri and no
    // PDF.
    val scanner = remember {
        GmsDocumentScanning.getClient(
            GmsDocumentScannerOptions.Builder()
                .setGalleryImportAllowed(true)
                .setPageLimit(1)
                .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
                .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
                .build()
        )
    }
    val scannerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        if (scannerOpenedAt.longValue > 0L) {
            // Elapsed milliseconds to seconds, e.g. 12345 ms logs "12.3s". A value of 0 means no
            // open time was recorded, so nothing is logged.
            val seconds = (System.currentTimeMillis() - scannerOpenedAt.longValue) / 1000.0
            AppLog.i("Timing", "scanner open to page back: %.1fs".format(seconds))
            // Reset so that a later result with no new launch cannot report a stale duration.
            scannerOpenedAt.longValue = 0L
        }
        // Cancelled or failed scanner runs add nothing to the queue.
        if (result.resultCode == Activity.RESULT_OK) {
            // If the intent cannot be parsed, the list is empty rather than null, so onImages
            // still receives a list.
            val pages = GmsDocumentScanningResult.fromActivityResultIntent(result.data)
                ?.pages.orEmpty()
            model.onImages(pages.map { it.imageUri }, ImageSource.SCANNER)
        }
    }
    // A cancelled picker returns an empty list, and onImages is called with it all the same.
    val pickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(MAX_PICK)
    ) { uris -> model.onImages(uris, ImageSource.PICKER) }

    // Surface each transient message once, attaching "Open bill" when the
    // message points at a recorded bill card.
    LaunchedEffect(state.message) {
        // The effect restarts whenever message changes, and a new message cancels a snackbar that
        // is still showing. A null message shows nothing.
        val text = state.message ?: return@LaunchedEffect
        // Captured before showSnackbar suspends, so the action opens the bill that belonged to
        // this message even if state changes meanwhile.
        val openBillId = state.openBillCardId
        // A message tied to a bill gets the action, a dismiss button and the long duration. Any
        // other message is short and has no action.
        val result = snackbar.showSnackbar(
            message = text,
            actionLabel = if (openBillId != null) "Open bill" else null,
            withDismissAction = openBillId != null,
            duration = if (openBillId != null) SnackbarDuration.Long else SnackbarDuration.Short
        )
        // Runs after the snackbar ends by timeout, dismissal or action. It does not run if a new
        // message cancels the effect first.
        model.messageShown()
        // The bill opens only when the user actually tapped "Open bill".
        if (openBillId != null && result == SnackbarResult.ActionPerformed) {
            onOpenBill(openBillId)
        }
    }

    // A hardware/system back during an un-finished capture must not silently
    // discard queued images.
    BackHandler(enabled = state.queue.isNotEmpty()) {
        // Enabled only while images are queued, so with an empty queue system back keeps its
        // default behaviour. Here leaving() always parks onBack for confirmation.
        leaving(onBack)
    }

    Scaffold(
        topBar = { BackTopBar("Scan session", { leaving(onBack) }) },
        snackbarHost = {
            SnackbarHost(
                hostState = snackbar,
                modifier = Modifier.testTag(SCAN_MESSAGE_TAG)
            )
        },
        bottomBar = {
            OutlinedButton(
                onClick = {
                    leaving {
                        // Ordered so the model finishes the run before navigation leaves with the
                        // session id.
                        model.finishRun()
                        onFinish(model.sessionId)
                    }
                },
                modifier = Modifier.fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                enabled = !state.submitting
            ) { Text("All Scanned - Proceed for Bill entry") }
        }
    ) { inner ->
        val paddingModifier = Modifier.fillMaxSize().padding(inner).padding(16.dp)
        Column(paddingModifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // Counts upload rows for the session, not images still waiting in the queue.
            Text("Pages in this session: ${sessionUploads.size}", style = MaterialTheme.typography.titleMedium)
            // The line is omitted when sessionStatusLine has nothing to report.
            sessionStatusLine(sessionUploads)?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Spacer(Modifier.height(12.dp))

            // Payment status starts from the default and can be changed here.
            ScanPaymentRow(state.paymentDefault, state.payment, model::setPayment)

            // Department/project rows appear only when scan options are available.
            state.scanOptions?.let { options ->
                ScanAssignmentRows(
                    options = options,
                    departmentId = state.departmentId,
                    onDepartment = model::setDepartment,
                    projectId = state.projectId,
                    onProject = model::setProject,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }

            Spacer(Modifier.height(12.dp))

            // Read once into a local so the null check smart-casts for Preview.
            val current = state.current
            if (current != null) {
                // remaining excludes the image being shown, e.g. a queue of 3 shows "2 more
                // selected".
                Preview(
                    image = current,
                    remaining = state.queue.size - 1,
                    onSubmit = model::submit,
                    // Retake goes straight back to the source the image came from.
                    onRetake = {
                        when (model.retake()) {
                            // retake() reports where the image came from; null launches nothing.
                            ImageSource.SCANNER -> launchScanner(activity, scope, scanner, scannerLauncher, model, scannerOpenedAt)
                            ImageSource.PICKER -> launchPicker(pickerLauncher)
                            null -> Unit
                        }
                    },
                    modifier = Modifier.weight(1f)
                )
            } else {
                // Nothing is being previewed: the capture buttons take the
                // preview area.
                Column(
                    Modifier.weight(1f).fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The three capture buttons share one height so they line up as a column of
                    // equal targets.
                    Button(
                        onClick = {
                            launchScanner(activity, scope, scanner, scannerLauncher, model, scannerOpenedAt)
                        },
                        modifier = Modifier.fillMaxWidth().height(56.dp)
                    ) { Text("Scan") }

                    Spacer(Modifier.height(16.dp))

                    FilledTonalButton(
                        onClick = { launchPicker(pickerLauncher) },
                        modifier = Modifier.fillMaxWidth().height(56.dp)
                    ) { Text("Import from Gallery") }

                    Spacer(Modifier.height(16.dp))

                    // PDF import must not lose the running queue: confirm first.
                    OutlinedButton(
                        onClick = { leaving(onImportPdf) },
                        modifier = Modifier.fillMaxWidth().height(56.dp)
                    ) { Text("Import PDF File") }

                    // The list appears only after at least one page has been recorded for the
                    // session.
                    if (sessionUploads.isNotEmpty()) {
                        LazyColumn(
                            Modifier.fillMaxWidth()
                                .weight(1f)
                                .padding(top = 16.dp)
                                .testTag(SCAN_PAGES_TAG),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Highest id first. Keying rows by id keeps each row's state attached
                            // to its upload when the list changes.
                            val newestFirst = sessionUploads.sortedByDescending { it.id }
                            items(newestFirst, key = { it.id }) { upload ->
                                SessionPageRow(upload, readingWords, onRetry = { model.retryUpload(upload.id) })
                            }
                        }
                    }
                }
            }
        }
    }

    // onDismissRequest does nothing, so back and outside taps cannot close the warning; the user
    // must pick one of the two buttons.
    state.warning?.let { warning ->
        AlertDialog(
            onDismissRequest = { },
            confirmButton = { TextButton({ model.sendAnyway() }) { Text("Use it anyway") } },
            dismissButton = {
                // Retake from the warning reopens the source the warned image came from.
                TextButton(onClick = {
                    when (model.retakeWarned()) {
                        // Same source mapping as the preview's Rescan, but driven by retakeWarned
                        // for the warned image.
                        ImageSource.SCANNER -> launchScanner(activity, scope, scanner, scannerLauncher, model, scannerOpenedAt)
                        ImageSource.PICKER -> launchPicker(pickerLauncher)
                        null -> Unit
                    }
                }) { Text("Retake") }
            },
            title = { Text("This image may not read well") },
            text = {
                Column {
                    // One bullet line per reported problem.
                    warning.problems.forEach { problem -> Text("\u2022 $problem") }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "A bad picture can still be the only copy there is, so it is your call.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        )
    }

    // Discard clears pendingLeave first, then drops the queue, then runs the parked action. The
    // count shown is read from the live queue.
    pendingLeave.value?.let { action ->
        AlertDialog(
            onDismissRequest = { pendingLeave.value = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingLeave.value = null
                    model.discardQueue()
                    action()
                }) { Text("Discard") }
            },
            dismissButton = { TextButton({ pendingLeave.value = null }) { Text("Keep scanning") } },
            title = { Text("Discard images not yet submitted?") },
            text = { Text("${state.queue.size} image(s) have not been submitted and will be discarded.") }
        )
    }
}

/**
 * Fetches the scanner's start intent off the composition inside scope and launches it through the
 * result launcher. The open time is stamped only after the intent arrives, so the logged timing
 * leaves out the intent fetch. Any exception while getting or launching the intent becomes a model
 * message rather than a crash.
 */
internal fun launchScanner(
    activity: Activity?,
    scope: CoroutineScope,
    scanner: GmsDocumentScanner,
    scannerLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    model: ScanViewModel,
    scannerOpenedAt: MutableLongState
) {
    val act = activity ?: return
    scope.launch {
        try {
            val sender = scanner.getStartScanIntent(act).await()
            scannerOpenedAt.longValue = System.currentTimeMillis()
            scannerLauncher.launch(IntentSenderRequest.Builder(sender).build())
        } catch (e: Exception) {
            model.showMessage("Scanner unavailable: ${e.message}")
        }
    }
}

/**
 * Limits the picker to images; the count limit comes from the launcher's contract.
 */
internal fun launchPicker(
    pickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>
) {
    pickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

/**
 * Preview of the image about to be submitted, with the count still queued
 * behind it and the rescan/submit actions.
 */
@Composable
private fun Preview(
    image: PendingImage,
    remaining: Int,
    onSubmit: () -> Unit,
    onRetake: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's weight modifier gives this column its share of the parent's height.
    Column(
        // The image takes the free vertical space.
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The weighted box takes what the buttons leave, and ContentScale.Fit shows the whole page
        // inside it without cropping.
        Box(
            Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            AsyncImage(
                model = image.uri,
                contentDescription = "Bill preview",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }
        // The count line and its spacer are shown only when images wait behind the current one.
        if (remaining > 0) {
            Spacer(Modifier.height(8.dp))
            Text("$remaining more selected", style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(12.dp))
        // Both buttons use equal weight, so they split the row width in half.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(
                onClick = onRetake,
                modifier = Modifier.weight(1f)
            ) { Text("Rescan") }
            Button(
                onClick = onSubmit,
                modifier = Modifier.weight(1f)
            ) { Text("Proceed for Bill entry") }
        }
    }
}

/**
 * One line describing where the session's pages stand: waiting, failed, or
 * already on the server. Duplicates are grouped by the bill they are already
 * in, and the groups are separated by a middle dot. Null when there is nothing
 * to report.
 */
internal fun sessionStatusLine(uploads: List<UploadEntity>): String? {
    // QUEUED and UPLOADING both count as waiting to send.
    val waiting = uploads.count { it.status == UploadStatus.QUEUED || it.status == UploadStatus.UPLOADING }
    val failed = uploads.count { it.status == UploadStatus.FAILED }
    // Duplicates are grouped by alreadyInLabel, and rows without a label share the null group.
    // Sorting on the boolean puts false (named) before true (null). The stable sort keeps named
    // groups in first-appearance order.
    val duplicates = uploads.filter { it.status == UploadStatus.DUPLICATE }
        .groupBy { it.alreadyInLabel }
        .entries
        // Named labels before the generic "Bills" fallback.
        .sortedBy { it.key == null }
        .map { (label, group) ->
            val count = group.size
            // The null label gets the generic Bills wording.
            if (label != null) "$count already in $label" else "$count already in Bills (sent before)"
        }
    // Nulls for zero counts are filtered out before joining. Example: 2 QUEUED, 1 FAILED and 3
    // DUPLICATE labelled "X" give "2 waiting to send · 1 could not be sent · 3 already in X". No
    // matching rows give an empty string, which becomes null.
    return listOf(
        if (waiting > 0) "$waiting waiting to send" else null,
        if (failed > 0) "$failed could not be sent" else null
    ).plus(duplicates).filterNotNull().joinToString(" \u00b7 ").ifEmpty { null }
}

/**
 * The server's duplicate message, or a generic one when it is missing or blank.
 */
internal fun duplicateMessage(upload: UploadEntity): String =
    upload.duplicateMessage
        ?.takeIf { it.isNotBlank() }
        ?: "The server already has this page. It is the bill already in Bills, not a new one."
