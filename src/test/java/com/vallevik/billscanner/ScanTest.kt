package com.vallevik.billscanner

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.mlkit.vision.documentscanner.DocumentScannerActivity
import com.vallevik.billscanner.data.db.BillStatus
import com.vallevik.billscanner.data.db.UploadEntity
import com.vallevik.billscanner.data.db.UploadStatus
import com.vallevik.billscanner.stubs.ParcelFileDescriptorStandIn
import com.vallevik.billscanner.stubs.PdfRendererStandIn
import com.vallevik.billscanner.stubs.StandIns
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication

/** Scanning, gallery and PDF import, and the upload queue against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi", shadows = [PdfRendererStandIn::class, ParcelFileDescriptorStandIn::class])
class ScanTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val standIns = StandIns()

    @After fun stop() = standIns.close()

    /**
     * onNodeWithText fails if the text shows zero times or more than once, so every label clicked
     * this way must be unique on screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun openScan() {
        compose.waitUntil(10_000) { container().ready.value }
        standIns.pointApp(container().serverSettings)
        compose.waitForText("Bills")
        // The screen-lock notice takes the room the session's page list needs.
        compose.waitForText("Not now")
        click("Not now")
        click("Bills")
        // The Scan button only appears once the Bills screen has loaded, so the test waits for it
        // before clicking.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Scan")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Scan").performClick()
        // The company card and the scan options have come from the server.
        compose.waitForText("Default: Paid with the company card")
        compose.waitForText("Department")
    }

    /**
     * Takes a single snapshot of the upload rows: the first value the flow emits.
     */
    private fun uploads(): List<UploadEntity> = runBlocking { container().uploads.observeAll().first() }

    // Idles the main looper too, so the view model's coroutines move on while we wait.
    private fun waitFor(condition: (List<UploadEntity>) -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); condition(uploads()) }

    /** A page picture: printed lines on white, or a small dark one the quality check objects to. */
    private fun picture(name: String, poor: Boolean = false): Uri {
        // A good page is 1200×1600 on white; a poor one is 300×400 on near-black (rgb 20,20,20),
        // small and dark enough for the quality check to object.
        val bitmap = if (poor) Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888) else Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(if (poor) Color.rgb(20, 20, 20) else Color.WHITE)
        val paint = Paint().apply { color = Color.GRAY; textSize = 40f }
        repeat(12) { canvas.drawText("$name line $it ${it * 37}.50", 60f, 100f + it * 90f, paint) }
        val file = File(compose.activity.cacheDir, "$name.jpg")
        // Saved as a JPEG at quality 90 in the activity's cache dir and returned as a file Uri.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }

    /** The gallery (or file picker) answers the app's pick with [uris]. */
    private fun pick(vararg uris: Uri) {
        // Idles first, so the launch triggered by the click has been recorded before it is read.
        compose.waitForIdle()
        val shadow = shadowOf(compose.activity)
        // The pending pick request, whose intent the result below answers.
        val request = shadow.nextStartedActivityForResult
        // Puts every Uri into a ClipData, the first as its raw Uri and the rest as added items,
        // the form a multi-select picker returns.
        val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        // The first Uri is also set as the result's data, for code that reads only data.
        compose.runOnUiThread { shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uris[0]).apply { clipData = clip }) }
    }

    /** The scanner stand-in runs (started through the IntentSender) and its result goes back to the app. */
    private fun scan() {
        click("Scan")
        // ML Kit starts its scanner through an IntentSender, so the test waits until the app has
        // made that request.
        compose.waitUntil(5_000) { shadowOf(compose.activity).lastIntentSenderRequest != null }
        val request = shadowOf(compose.activity).lastIntentSenderRequest
        val started = shadowOf(compose.activity.application).nextStartedActivity
        // Builds and sets up DocumentScannerActivity from the started intent; its shadow then
        // holds the result code and intent the activity set.
        val scanner = shadowOf(Robolectric.buildActivity(DocumentScannerActivity::class.java, started).setup().get())
        compose.runOnUiThread {
            // Hands that result to the app's ActivityResultRegistry under the IntentSender
            // request's code, as if the scanner had returned.
            compose.activity.activityResultRegistry.dispatchResult(request.requestCode, scanner.resultCode, scanner.resultIntent)
        }
    }

    /** A plain PDF file, one page of text lines per entry of [pages]. */
    private fun pdf(vararg pages: String): Uri {
        // Objects 1 to 3 are the catalog, a placeholder for the page tree, and the Helvetica font;
        // each page then adds two objects.
        val objects = mutableListOf("<< /Type /Catalog /Pages 2 0 R >>", "", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
        val kids = pages.map { text ->
            val stream = "BT /F1 20 Tf 72 760 Td 30 TL " + text.lines().joinToString(" ") { "($it) '" } + " ET"
            // The stream is added first, so the page added next can refer to it by the list size
            // at that point.
            objects += "<< /Length ${stream.length} >>\nstream\n$stream\nendstream"
            // objects.size is now the 1-based number of the stream: 4 for the first page, whose
            // page object becomes 5; the second page's are 6 and 7.
            objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents ${objects.size} 0 R /Resources << /Font << /F1 3 0 R >> >> >>"
            "${objects.size} 0 R"
        }
        // Once all pages are known, object 2 becomes the page tree; for two pages it holds Kids [5
        // 0 R 7 0 R] and Count 2.
        objects[1] = "<< /Type /Pages /Kids [${kids.joinToString(" ")}] /Count ${kids.size} >>"
        val out = StringBuilder("%PDF-1.4\n")
        // Records each object's offset before writing it; character counts equal byte counts
        // because the file is written in ISO-8859-1.
        val offsets = objects.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = out.length
        // The xref has one entry more than there are objects, for the free object 0, and each
        // entry is exactly 20 bytes, as the format requires.
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
        // startxref gives the xref's offset, so a reader can find the table by starting from the
        // end of the file.
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        // Always named bill.pdf, so each call overwrites the previous file.
        return Uri.fromFile(File(compose.activity.cacheDir, "bill.pdf").apply { writeText(out.toString(), Charsets.ISO_8859_1) })
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** The session review (not the scan screen) shows the bill of [documentId] as the server has it. */
    private fun reviewShows(documentId: String?) = compose.waitUntil(15_000) {
        !shown("All Scanned - Proceed for Bill entry") && shown(standIns.server.card("bill_summary:$documentId")!!.title)
    }

    @Test
    fun aScannedPageReachesTheServerWithItsChoicesAndFinishingOpensTheSessionReview() {
        openScan()
        // Not paid and the server's first department are chosen so their values can be checked on
        // the bill that gets created.
        click("Not paid")
        val department = (standIns.server.card("company:c1")!!.body["scan_options"] as JsonObject)["departments"]!!.jsonArray[0].jsonObject
        click("Department")
        click(department["name"]!!.jsonPrimitive.content)
        scan()
        compose.waitForText("Pages in this session: 1")
        // Waits for exactly one upload row, marked DONE.
        waitFor { it.singleOrNull()?.status == UploadStatus.DONE }
        val sent = uploads().single()
        val bill = standIns.server.card("bill_summary:${sent.documentId}")!!.body
        // The bill body must carry UNPAID, the upload's session id and the chosen department's id,
        // in that order.
        assertEquals(listOf("UNPAID", sent.sessionId, department["id"]!!.jsonPrimitive.content),
            listOf("payment_status", "session_id", "department_id").map { bill[it]!!.jsonPrimitive.content })
        click("All Scanned - Proceed for Bill entry")
        reviewShows(sent.documentId)
        // The session's bill is read; a bill still being read elsewhere in the feed isn't counted.
        assertTrue(compose.screenTexts().contains("Scanned 1"))
        // The archive's bill follows its card: the stand-in's reading leaves it to be checked.
        compose.waitUntil(15_000) { compose.waitForIdle(); runBlocking { container().billRepository.observeBills().first() }.single().status == BillStatus.NEEDS_REVIEW }
        // Back on the feed, hidden while the page was read, the read bill has replaced its pending row.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Scanned 4 · reading 1")
        // No pending row remains for the page that was sent.
        assertFalse(shown("Scanned bill"))
    }

    @Test
    fun galleryPicksAreQueuedOnceAndAPoorOneWaitsUntilUsedAnyway() {
        openScan()
        val good = picture("receipt-a")
        click("Import from Gallery")
        // The same good picture twice, plus a poor one; two rows are expected, so the repeated
        // pick is queued only once.
        pick(good, good, picture("dark", poor = true))
        compose.waitForText("This image may not read well")
        // The problem's enum name is expected verbatim on screen.
        compose.waitForText("${com.vallevik.billscanner.reading.Problem.TOO_DARK}")
        // The poor page is held as HELD until the user decides.
        waitFor { all -> all.size == 2 && all.any { it.status == UploadStatus.HELD } }
        click("Use it anyway")
        // Using it anyway sends it, and both rows end as DONE.
        waitFor { all -> all.size == 2 && all.all { it.status == UploadStatus.DONE } }
    }

    @Test
    fun aFailedSendKeepsItsErrorAndGoesOnRetry() {
        openScan()
        Thread.sleep(1_000) // the event stream connects first, so the failure meets the upload
        standIns.server.failNext = 400
        click("Import from Gallery")
        pick(picture("receipt-b"))
        compose.waitForText("The server failed this call on purpose.")
        // The failed row is kept in the queue, marked FAILED.
        assertEquals(UploadStatus.FAILED, uploads().single().status)
        compose.waitUntil(10_000) { !shown("Queued to send") } // the snackbar covers the page list
        click("Try again")
        waitFor { it.single().status == UploadStatus.DONE }
        // attempts counts both sends, the failed one and the retry.
        assertEquals(2, uploads().single().attempts)
    }

    @Test
    fun aPageTheServerAlreadyHasIsMarkedAsAlreadyInItsBillWhichOpens() {
        openScan()
        val page = picture("receipt-c")
        click("Import from Gallery")
        pick(page)
        waitFor { it.singleOrNull()?.status == UploadStatus.DONE }
        click("All Scanned - Proceed for Bill entry")
        // The first import is sent and reviewed, so the server holds the page before it is picked
        // again.
        reviewShows(uploads().single().documentId)
        compose.onNodeWithContentDescription("Scan").performClick()
        compose.waitForText("Import from Gallery")
        click("Import from Gallery")
        // Picking the same file again makes a second row, which the server recognises.
        pick(page)
        compose.waitForText("This page was sent before")
        val first = uploads().first()
        val title = standIns.server.card("bill_summary:${first.documentId}")!!.title
        // The new row points at the bill card that already holds the page.
        assertEquals("bill_summary:${first.documentId}", uploads().last().alreadyInCardId)
        click("Open bill")
        // Open bill shows that bill, identified by its title on the server.
        compose.waitForText(title)
    }

    @Test
    fun aPdfBecomesPagesOfTheSession() {
        openScan()
        click("Import PDF File")
        // The clickable "Import a PDF" is matched, since the same text may also appear as a label
        // that cannot be clicked.
        compose.onNode(hasText("Import a PDF") and hasClickAction()).performClick()
        pick(pdf("Acme Paper AS\nInvoice 1042\nPaper 120.00\nTotal 120.00", "Acme Paper AS\nInvoice 1042, page 2\nTotal 80.00"))
        // Each PDF page becomes one queued upload.
        compose.waitForText("2 page(s) queued to send")
        // Finish may not be clickable at once, so the test waits for it.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Finish") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Finish") and hasClickAction()).performClick()
        waitFor { all -> all.size == 2 && all.all { it.status == UploadStatus.DONE } }
        // The review shows the bill of the first page.
        reviewShows(uploads().first().documentId)
    }
}
