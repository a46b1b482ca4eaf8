/*
 * Drives the app through MainActivity under Robolectric to test the local archive end to end. Most
 * tests seed the database directly with scanThree, open Settings and then Local archive, and tap
 * by visible text. Each then checks both the screen and what storage holds: bill and upload rows,
 * the page image, files in downloads and the exported worksheet. Activities the app starts are
 * read and answered through Robolectric's shadow of the activity.
 */
package com.vallevik.billscanner

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import com.vallevik.billscanner.data.db.BillStatus
import com.vallevik.billscanner.data.db.recordScannedBill
import com.vallevik.billscanner.data.db.updateBillForUpload
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

/** The local archive: bills the scan queue recorded, export, backup and restore. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ArchiveTest {
    /**
     * HostRule runs at order 0, so FakeAndroidKeyStore and the image loader are set up before the
     * order 1 rule launches MainActivity.
     */
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Page file of the first seeded bill, set by scanThree; the delete and restore tests check
     * whether it exists.
     */
    private lateinit var image: File

    /** Each test has its own storage folders, but FileProvider keeps the first test's roots in a static cache. */
    @Before fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /** Three pages as the upload queue records them: sent, a duplicate, and a failed one. */
    private fun scanThree() {
        compose.waitUntil(10_000) { container().ready.value }
        val db = container().database
        // The tests only check whether this file exists, so three bytes are enough.
        image = File(container().imageStore.dir.apply { mkdirs() }, "page.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        db.recordScannedBill(1, "old", image.path, 1_000)
        db.updateBillForUpload(1, BillStatus.PROCESSING, "doc-1")
        // One line item on the first bill, which the export test later finds in the worksheet.
        db.writableDatabase.execSQL("INSERT INTO bill_items (bill_id, position, description, quantity, amount) VALUES (1, 0, 'Coffee beans', 2, 9.5)")
        db.recordScannedBill(2, "new", null, 2_000)
        // The browse test expects a "Duplicate" label, and the export test expects this bill's
        // doc-2 to be left out of the workbook.
        db.updateBillForUpload(2, BillStatus.DONE, "doc-2", duplicate = true)
        db.recordScannedBill(3, "new", null, 3_000)
        db.updateBillForUpload(3, BillStatus.FAILED, error = "Server said no")
    }

    private fun openArchive() {
        compose.waitForText("Settings")
        // Index 0 and performScrollTo, because more than one node may read "Settings" and the
        // entry may be off screen.
        compose.onAllNodesWithText("Settings")[0].performScrollTo().performClick()
        compose.waitForText("Local archive")
        compose.onNodeWithText("Local archive").performScrollTo().performClick()
        compose.waitForText("Backup")
    }

    /**
     * On a timeout the failure lists every text on screen.
     */
    private fun see(text: String) = try {
        compose.waitForText(text)
    } catch (e: Throwable) {
        throw AssertionError("\"$text\" not on screen: ${compose.screenTexts()}", e)
    }

    /**
     * onNodeWithText needs exactly one match, so texts that also appear in a dialog are clicked
     * through a dialog-ancestor matcher instead.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun gone(text: String) = compose.waitUntil(5_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    @Test
    fun browseFilterOpenAndMoveToAnotherBill() {
        scanThree()
        openArchive()
        see("PROCESSING")
        see("Duplicate")
        click("Filter")
        click("This session")
        click("Apply")
        // After the filter the PROCESSING bill must be gone, while the failed one stays and opens
        // to show its stored error.
        gone("PROCESSING")
        click("FAILED")
        see("Server said no")
        click("Older")
        see("doc-2")
    }

    @Test
    fun deleteRemovesTheBillsTheirImagesAndQueuedPagesAfterConfirmation() {
        scanThree()
        // The failed bill's page still waits in the upload queue for "Try again".
        container().database.writableDatabase.execSQL("INSERT INTO uploads (id, session_id, captured_at, status, idempotency_key) VALUES (?, ?, ?, ?, ?)", arrayOf(3, "new", 3000, "FAILED", "page-3"))
        openArchive()
        see("PROCESSING")
        // A long press starts selecting; tapping FAILED then adds the second bill, so both go in
        // one delete.
        compose.onNodeWithText("PROCESSING").performTouchInput { longClick() }
        click("FAILED")
        click("Delete")
        see("This can't be undone")
        // The toolbar's Delete is still on screen, so the dialog's button is picked by its dialog
        // ancestor.
        compose.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        gone("PROCESSING")
        gone("FAILED")
        assertFalse(image.exists())
        // Deleting also removes the failed page's queued upload row and the first bill's image.
        assertEquals(0, container().database.readableDatabase.rawQuery("SELECT id FROM uploads", null).use { it.count })
    }

    @Test
    fun exportWarnsThenWritesTheWorkbookFoundUnderExports() {
        scanThree()
        openArchive()
        click("Export to Excel")
        click("All bills")
        see("Some bills won't be exported")
        click("Export anyway")
        see("Exported 1 bill to")
        val file = container().downloads.list().single()
        // The workbook is a zip; its first sheet's XML must hold the first bill's item and id but
        // not the duplicate's id.
        val sheet = ZipFile(file).use { zip -> zip.getInputStream(zip.getEntry("xl/worksheets/sheet1.xml")).reader().readText() }
        assertTrue(sheet.contains("Coffee beans") && sheet.contains("doc-1") && !sheet.contains("doc-2"))
        click("Exports")
        compose.waitUntil(5_000) { compose.onAllNodesWithText(file.name).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(file.name).performClick()
        // Tapping the export starts an activity whose EXTRA_INTENT holds the intent that opens the
        // file.
        val opened = shadowOf(compose.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, opened.action)
    }

    @Test
    fun backUpThenRestoreReplacesTheArchive() {
        scanThree()
        openArchive()
        click("Backup")
        see("Backup saved")
        val backup = container().downloads.list().single()
        // Changes after the backup, a fourth bill and a deleted image, which the restore must both
        // undo.
        container().database.recordScannedBill(4, "later", null, 4_000)
        image.delete()
        restore(backup)
        see("Restored 3 bills")
        assertEquals(3, container().database.readableDatabase.rawQuery("SELECT id FROM bills", null).use { it.count })
        assertTrue(image.exists())
    }

    @Test
    fun restoreOfAFileThatIsNotABackupChangesNothing() {
        scanThree()
        openArchive()
        // Named like a backup but not a zip at all; restore must refuse it and keep the three
        // bills.
        val bad = File(container().downloads.dir.apply { mkdirs() }, "notes.zip").apply { writeText("not a zip") }
        restore(bad)
        see("Could not restore: This file is not a backup")
        assertEquals(3, container().database.readableDatabase.rawQuery("SELECT id FROM bills", null).use { it.count })
    }

    @Test
    fun withNoBillsExportAndBackupSaySo() {
        compose.waitUntil(10_000) { container().ready.value }
        openArchive()
        click("Export to Excel")
        click("This session")
        see("There are no bills to export")
        click("Backup")
        see("There are no bills to back up")
        assertTrue(container().downloads.list().isEmpty())
    }

    /** Taps Restore, answers the file picker with [file], and confirms. */
    private fun restore(file: File) {
        click("Restore")
        val shadow = shadowOf(compose.activity)
        // The Restore tap must have started ACTION_OPEN_DOCUMENT; the shadow answers it with a
        // file Uri, as the picker would, before the confirmation dialog opens.
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        see("Restore from backup?")
        compose.onNode(hasText("Restore") and hasAnyAncestor(isDialog())).performClick()
    }
}
