package com.vallevik.billscanner

import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.vallevik.billscanner.ui.feed.FEED_GRID_TAG
import com.vallevik.billscanner.ui.feed.FEED_SEARCH_TAG
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

/** The feed in fake mode, on the demo feed's bills. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w400dp-h800dp")
class FeedTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun click(text: String) = compose.onAllNodesWithText(text)[0].performClick()
    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    private fun gone(text: String) = compose.waitUntil(30_000) { count(text) == 0 }
    // The machine is shared, so waits are generous.
    private fun see(text: String) = compose.waitForText(text, 30_000)

    private fun openBills() {
        see("Bills")
        click("Bills")
        see("Scanned 4 · reading 1")
    }

    /** A page the phone cannot read, so the queue holds it until the user decides. */
    private fun heldPage(session: String) = runBlocking {
        val file = File(container().imageStore.dir.apply { mkdirs() }, "unreadable-$session.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        container().uploads.enqueue(session, Uri.fromFile(file), null, null, null, ScanTrace.newId(), null)
    }

    @Test
    fun tabsCountBillsAndSearchOrFilterNarrowsThemUntilCleared() {
        openBills()
        assertTrue(compose.screenTexts().containsAll(listOf("To approve 1", "Approved 1")))
        click("Approved 1")
        see("Circle K")
        // A search that matches nothing is an empty list with the way back, not an error.
        compose.onNodeWithTag(FEED_SEARCH_TAG).performTextInput("zzzz")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) // the search waits for typing to pause
        see("No bills match “zzzz”.")
        click("Clear search and status")
        see("Circle K")
        // The demo's approved bill is from 2025: the last week holds none.
        compose.onNodeWithContentDescription("Filter").performClick()
        click("Last 7 days")
        see("No bills match.")
        click("Clear search and status")
        see("Circle K")
    }

    @Test
    fun aReadingIsStoppedAndReadAgain() {
        openBills()
        see("Reading the totals")
        assertEquals(1, count("Read again"))
        click("Stop reading")
        click("Stop") // the card's confirmation
        compose.waitUntil(30_000) { count("Read again") == 2 }
        assertEquals(0, count("Reading the totals"))
        click("Read again")
        see("Reading the totals")
    }

    @Test
    fun heldScansAreDiscardedOrSentAnyway() {
        openBills()
        heldPage("s1")
        see("Scanned bill, waiting for you")
        click("Discard")
        gone("Scanned bill, waiting for you")
        heldPage("s2")
        see("Send anyway")
        click("Send anyway")
        // Sent, the page becomes the demo server's new bill, being read, and leaves the pending rows.
        gone("Scanned bill")
        assertEquals(2, count("Stop reading"))
    }

    @Test
    fun theCheckPanelPagesThroughTheTabsBills() {
        openBills()
        compose.onNodeWithTag(FEED_GRID_TAG).performScrollToNode(hasText("Check"))
        click("Check")
        see("1 of 2")
        compose.onNodeWithContentDescription("Next bill").performClick()
        see("2 of 2")
        compose.onNodeWithContentDescription("Back").performClick()
        see("Scanned 4")
    }

    @Test
    fun aFinishedScanSessionIsReviewedAlone() {
        openBills()
        val company = container().aoa.session.company.value?.id
        heldPage(container().scanSession.current(company))
        compose.onNodeWithContentDescription("Scan").performClick()
        click("All Scanned - Proceed for Bill entry")
        see("Review scan")
        see("Scanned bill, waiting for you")
        // Bills from other scans stay on the full feed.
        assertFalse(compose.screenTexts().contains("Rema 1000"))
    }
}
