package com.vallevik.billscanner

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import com.vallevik.billscanner.stubs.StandIns
import com.vallevik.billscanner.stubs.StubAccounts
import com.vallevik.billscanner.ui.document.DOCUMENT_IMAGE_TAG
import com.vallevik.billscanner.ui.feed.BESIDE_FORM_TAG
import com.vallevik.billscanner.ui.feed.FEED_GRID_TAG
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication

/** The feed against the server stand-in (real mode): source documents and checking beside them. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class FeedServerTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val standIns = StandIns()

    @After fun stop() = standIns.close()

    private fun click(text: String) = compose.onAllNodesWithText(text)[0].performClick()
    // The machine is shared, so waits are generous.
    private fun see(text: String) = compose.waitForText(text, 30_000)

    /** Signed in as Ada (Acme AS), on the Scanned tab, with [button] of the Rema 1000 bill in view. */
    private fun openScanned(button: String) {
        compose.waitUntil(30_000) { container().ready.value }
        standIns.pointApp(container().serverSettings)
        // The session has moved to the stand-in's company before the feed opens.
        compose.waitUntil(30_000) { container().aoa.session.company.value?.id == StubAccounts.ACME }
        see("Bills")
        click("Bills")
        see("Scanned 3 · reading 1")
        compose.onNodeWithTag(FEED_GRID_TAG).performScrollToNode(hasText(button))
    }

    @Test
    fun aBillsSourceOpensAsTheSignedInUser() {
        openScanned("Source")
        click("Source")
        see("Page 1")
        compose.onNodeWithTag(DOCUMENT_IMAGE_TAG).assertExists()
        // Loaded: no spinner and no failure line.
        compose.waitUntil(30_000) {
            compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
        }
        assertEquals(0, compose.onAllNodesWithText("could not be loaded", substring = true).fetchSemanticsNodes().size)
    }

    @Test
    fun aBillIsCheckedInAFormBesideItsSource() {
        openScanned("Check")
        click("Check")
        see("1 of 1")
        compose.onAllNodesWithText("Checked")[0].performScrollTo().performClick() // opens the form beside the page
        compose.waitUntil(30_000) { compose.onAllNodes(hasTestTag(BESIDE_FORM_TAG)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag(DOCUMENT_IMAGE_TAG).assertExists()
        click("Checked") // the form's own button
        see("Checked — waiting for approval")
        assertEquals("NEEDS_REVIEW", standIns.server.card("bill_summary:d3")?.stage)
    }
}
