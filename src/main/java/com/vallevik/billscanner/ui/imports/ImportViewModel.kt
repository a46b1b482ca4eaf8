package com.vallevik.billscanner.ui.imports

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.ScanTrace
import com.vallevik.billscanner.data.upload.Queued
import com.vallevik.billscanner.data.upload.ScanSession
import com.vallevik.billscanner.data.upload.UploadQueue
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What the PDF import has done so far. */
data class ImportUiState(
    val working: Boolean = false,
    /** "Page 2 of 5" while pages are being queued. */
    val progress: String? = null,
    val queued: Int = 0,
    /** Pages queued but held, because the page image looks poor. */
    val held: Int = 0,
    /** Pages that were already in this session. */
    val already: Int = 0,
    val message: String? = null,
)

/**
 * Turns a picked PDF into pages: each page is drawn with [PdfRenderer] into an image and queued into
 * the current scan session the same way a scanned page is.
 */
class ImportViewModel(
    context: Context,
    private val uploads: UploadQueue,
    private val scanSession: ScanSession,
    private val companyId: () -> String?,
) : ViewModel() {
    private val app = context.applicationContext
    private val _state = MutableStateFlow(ImportUiState())
    val state: StateFlow<ImportUiState> = _state.asStateFlow()

    fun import(uri: Uri) {
        if (_state.value.working) return
        _state.update { it.copy(working = true, message = null) }
        viewModelScope.launch {
            try {
                val pages = withContext(Dispatchers.IO) { queuePages(uri) }
                _state.update { it.copy(message = if (pages == 0) "The PDF has no pages." else null) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLog.w(TAG, "PDF import failed", e)
                _state.update { it.copy(message = "Could not read the PDF: ${e.message ?: e.javaClass.simpleName}") }
            } finally {
                _state.update { it.copy(working = false, progress = null) }
            }
        }
    }

    /** Closes the session the pages went into and returns its id, for the session view. */
    fun finish(): String = scanSession.current(companyId()).also { scanSession.finish() }

    private suspend fun queuePages(uri: Uri): Int {
        val sessionId = scanSession.current(companyId())
        val descriptor = app.contentResolver.openFileDescriptor(uri, "r") ?: throw IOException("The file could not be opened")
        return descriptor.use { fd ->
            PdfRenderer(fd).use { renderer ->
                for (index in 0 until renderer.pageCount) {
                    _state.update { it.copy(progress = "Page ${index + 1} of ${renderer.pageCount}") }
                    val file = renderer.openPage(index).use { page -> render(page) }
                    val traceId = ScanTrace.newId().also(ScanTrace::start)
                    try {
                        val result = uploads.enqueue(sessionId, Uri.fromFile(file), null, null, null, traceId, null)
                        _state.update {
                            when (result) {
                                is Queued.AlreadyHave -> it.copy(already = it.already + 1)
                                is Queued.Added ->
                                    if (result.quality?.poor == true) it.copy(held = it.held + 1) else it.copy(queued = it.queued + 1)
                            }
                        }
                    } finally {
                        file.delete()
                    }
                }
                renderer.pageCount
            }
        }
    }

    /** Draws a page on white at about 200 dpi (no side over [MAX_SIDE]) into a temporary JPEG. */
    private fun render(page: PdfRenderer.Page): File {
        val scale = minOf(RENDER_DPI / 72f, MAX_SIDE.toFloat() / maxOf(page.width, page.height))
        val bitmap = Bitmap.createBitmap(
            (page.width * scale).toInt().coerceAtLeast(1),
            (page.height * scale).toInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888,
        )
        bitmap.eraseColor(Color.WHITE)
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
        val file = File.createTempFile("pdf-page", ".jpg", app.cacheDir)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        bitmap.recycle()
        return file
    }

    private companion object {
        const val TAG = "ImportPdf"
        const val RENDER_DPI = 200f
        const val MAX_SIDE = 2800
    }
}
