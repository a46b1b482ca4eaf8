package com.vallevik.billscanner

import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.vallevik.billscanner.aoa.model.ActionRequest
import com.vallevik.billscanner.stubs.StandIns
import com.vallevik.billscanner.stubs.StubAccounts
import com.vallevik.billscanner.ui.ask.ASK_INPUT_TAG
import com.vallevik.billscanner.ui.feed.FEED_GRID_TAG
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

/** The feed's batch actions, the approval panel, Ask and the server's exports. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w400dp-h800dp")
class FeedMoreTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val standIns = StandIns()

    @After fun stop() = standIns.close()

    /**
     * Takes the first matching node without waiting, so callers first wait for the text with see.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text)[0].performClick()
    /**
     * Keeps only clickable nodes, so a plain label with the same text as a button is skipped.
     */
    private fun clickable(text: String) = compose.onAllNodes(hasText(text) and hasClickAction())
    // The machine is shared, so waits are generous.
    private fun see(text: String) = compose.waitForText(text, 30_000)
    // Answers land on the main looper, which compose's own wait doesn't run.
    private fun until(check: () -> Boolean) = compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); check() }

    /** Signed in as Ada (Acme AS) on the server stand-in. */
    private fun useStandIns() {
        compose.waitUntil(30_000) { container().ready.value }
        standIns.pointApp(container().serverSettings)
        compose.waitUntil(30_000) { container().aoa.session.company.value?.id == StubAccounts.ACME }
    }

    private fun openBills(scanned: String) {
        see("Bills")
        click("Bills")
        see(scanned)
    }

    @Test
    fun severalBillsAreApprovedInOneBatchAfterAConfirmationWithTheirCount() {
        useStandIns()
        // Moving d3 to NEEDS_REVIEW makes two bills await approval, matching the "To approve 2"
        // tab below.
        standIns.server.change("bill_summary:d3") { it.copy(stage = "NEEDS_REVIEW") } // checked by someone else
        openBills("Scanned 2")
        click("To approve 2")
        see("Rema 1000")
        // With batch actions on offer, tapping a row chooses it.
        compose.onAllNodesWithTag("bill-row")[0].performClick()
        compose.onAllNodesWithTag("bill-row")[1].performClick()
        see("2 selected")
        clickable("Approve")[0].performClick() // the selection bar's button comes first
        see("Approve 2 bills?")
        see("All 2 bills will be approved.")
        click("Approve all")
        see("Approved 3")
        assertEquals("APPROVED", standIns.server.card("bill_summary:d3")?.stage)
        assertEquals("APPROVED", standIns.server.card("bill_summary:d4")?.stage)
    }

    @Test
    fun theApprovalPanelTellsWhoIsNextApprovesThenPagesTheApproved() {
        // This test does not call useStandIns, so it runs on the app's default feed.
        openBills("To approve 1")
        click("To approve 1")
        clickable("Approve")[0].performClick() // the row's button opens the panel
        see("1 of 1")
        see("Approvals: 1 of 2")
        see("Next: level 2 — An owner approves")
        clickable("Approve")[0].performScrollTo().performClick() // the card's action asks first
        see("Approve this bill?")
        // Restricting the search to nodes inside a dialog picks the confirmation's Approve, not
        // the card's own button.
        compose.onAllNodes(hasText("Approve") and hasAnyAncestor(isDialog()))[0].performClick()
        // The approval is taken as done once no clickable Approve remains.
        until { clickable("Approve").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("Back").performClick()
        see("Approved 2")
        click("Approved 2")
        see("Open")
        click("Open")
        see("1 of 2")
        // Open shows the approved bills in the panel, and Next bill moves from the first to the
        // second.
        compose.onNodeWithContentDescription("Next bill").performClick()
        see("2 of 2")
    }

    @Test
    fun anAnswerStreamsInAndOpensTheBillsItNamesOrSaysOneIsGone() {
        useStandIns()
        see("Ask")
        click("Ask")
        see("Ask about Acme AS") // the conversation is loaded
        // The second question goes as soon as the field is free, while the first answer still streams.
        listOf("Show me Rema 1000", "And Circle K?").forEach { question ->
            until { compose.onAllNodes(hasTestTag(ASK_INPUT_TAG) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag(ASK_INPUT_TAG).performTextInput(question)
            compose.onNodeWithContentDescription("Ask").performClick()
        }
        see("Searching the bills")
        see("I found 1 bill: Rema 1000 (NOK 245.50).")
        see("I found 1 bill: Circle K (NOK 612.40).")
        click("Open Circle K (NOK 612.40)")
        see("1 of 1")
        see("Circle K")
        compose.onNodeWithContentDescription("Back").performClick()
        // Meanwhile Bo rejects the Rema bill and deletes it.
        val acme = standIns.server.companies.getValue(StubAccounts.ACME)
        val bo = standIns.accounts.users.getValue(StubAccounts.BO)
        // Bo rejects and then deletes d3 on the server itself, so the answer already on screen
        // still names a bill that no longer exists.
        listOf("reject", "delete").forEach { acme.act(bo, ActionRequest("bill_summary:d3", it)) }
        click("Open Rema 1000 (NOK 245.50)")
        // Opening that bill must report it as missing.
        see("No bill d3 was found.")
    }

    @Test
    fun serverExportsByScannedDateAreSavedToTheExportsFolder() {
        useStandIns()
        openBills("Scanned 3")
        click("Approved 1")
        see("Circle K")
        // Server exports lies below the bills, so the grid is scrolled to it first.
        compose.onNodeWithTag(FEED_GRID_TAG).performScrollToNode(hasText("Server exports"))
        click("Server exports")
        see("Approved bills by bill date")
        click("Scanned date")
        see("approved-by-scanned-date.csv")
        click("approved-by-scanned-date.csv")
        // The saved CSV is looked for under the same name in the app's downloads folder.
        val file = File(container().downloads.dir, "approved-by-scanned-date.csv")
        // The save completes through the main looper, which until pumps on each poll.
        until { file.exists() }
        // A row with Circle K, its amount and its currency shows that the approved bill was
        // exported.
        assertTrue(file.readText().contains("Circle K,612.40,NOK"))
    }
}
