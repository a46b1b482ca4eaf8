package com.vallevik.billscanner.aoa

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.vallevik.billscanner.HostRule
import com.vallevik.billscanner.MainActivity
import com.vallevik.billscanner.aoa.model.FeedQuery
import com.vallevik.billscanner.aoa.net.ApiException
import com.vallevik.billscanner.aoa.session.SessionStatus
import com.vallevik.billscanner.container
import com.vallevik.billscanner.data.settings.ServerMode
import com.vallevik.billscanner.stubs.StandIns
import com.vallevik.billscanner.stubs.StubAccounts
import com.vallevik.billscanner.ui.company.CardsViewModel
import com.vallevik.billscanner.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.onAllNodesWithText
import android.os.Looper
import java.time.Duration
import com.vallevik.billscanner.screenTexts

/** The server layer as the running app joins it: session routes, mode switch, live stream, cache. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class AoaAppTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val stands by lazy { StandIns() }

    // The cache test has stopped the server already.
    @After fun stop() { runCatching { stands.close() } }

    /**
     * Pass a company id to wait until the session has chosen it; pass null for tokens whose
     * session ends at the picker or at Get started.
     */
    private fun use(token: String, company: String?) {
        compose.waitUntil(10_000) { container().ready.value }
        stands.pointApp(container().serverSettings, token)
        if (company != null) compose.waitUntil(10_000) { container().aoa.session.company.value?.id == company }
    }

    /** Waits for [text]; on a timeout, prints what the screen shows instead. */
    private fun see(text: String, timeoutMs: Long = 10_000) = try {
        compose.waitForText(text, timeoutMs)
    } catch (e: Throwable) {
        // Prints the screen before rethrowing, so the test still fails but the log shows what
        // appeared instead.
        println("Waited for '$text'; the screen shows: " + compose.screenTexts().joinToString(" | "))
        throw e
    }

    /** Waits for [text] while the main looper's clock moves on, so the feed's delayed refetch after a quick reconnect runs. */
    private fun seeAsTimePasses(text: String) = compose.waitUntil(30_000) {
        // Each poll moves the looper clock 100 ms, so scheduled refetches run while the wait lasts
        // up to 30 seconds of real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun companyTitle() = runBlocking {
        // single() throws unless the feed holds exactly one company card.
        container().aoa.current().feed(FeedQuery(types = listOf("company"))).cards.single().title
    }

    @Test
    fun startRouteFollowsTheSession() {
        see("Bills") // fake mode: the one demo company, so home
        // This token's user has two memberships, so the session stops at the picker.
        use(StubAccounts.BO_TOKEN, null) // two memberships: the picker
        see("Birch Bygg AS") // the picker lists the memberships
        compose.onNodeWithText("Birch Bygg AS").performClick()
        see("Bills")
        assertEquals(StubAccounts.BIRCH, container().aoa.session.company.value?.id)
        use(StubAccounts.NINA_TOKEN, null) // no membership: get started
        see("Get started")
    }

    @Test
    fun cardsFollowTheModeWithoutARestart() {
        // "demo" is the fake mode's single company.
        compose.waitUntil(10_000) { container().aoa.session.company.value?.id == "demo" }
        assertEquals("Demo Company AS", companyTitle())
        use(StubAccounts.ADA_TOKEN, StubAccounts.ACME)
        assertEquals("Acme AS", companyTitle())
        // Saving FAKE must switch the session back to the demo company without restarting the
        // activity.
        container().serverSettings.save { it.copy(mode = ServerMode.FAKE) }
        compose.waitUntil(10_000) { container().aoa.session.company.value?.id == "demo" }
        assertEquals("Demo Company AS", companyTitle())
    }

    @Test
    fun streamEventsUpdateTheFeedAndTheStreamReconnects() {
        use(StubAccounts.ADA_TOKEN, StubAccounts.ACME)
        compose.waitForIdle()
        compose.onNodeWithText("Bills").performClick()
        see("Rema 1000")
        // A change on the server is pushed to the app over its event stream.
        stands.server.change("bill_summary:d3") { it.copy(title = "Rema 1000 Storo") }
        seeAsTimePasses("Rema 1000 Storo")
        // Closing the open streams means the next change can only arrive after the app reconnects.
        stands.server.dropStreams()
        stands.server.change("bill_summary:d3") { it.copy(title = "Rema 1000 Majorstuen") }
        seeAsTimePasses("Rema 1000 Majorstuen")
    }

    @Test
    fun aCachedPagePaintsWhileTheServerIsAway() {
        use(StubAccounts.ADA_TOKEN, StubAccounts.ACME)
        val query = FeedQuery(types = listOf("departments"), windowSize = 100)
        // Fetching once while the server is up fills the cache for this query.
        val live = runBlocking { container().aoa.current().feed(query) }
        stands.server.stop()
        // Built after the server stopped, so anything it shows must come from the cache.
        val model = CardsViewModel(container().aoa, listOf("departments"))
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); !model.loading.value }
        assertEquals(live.cards, model.cards.value)
        // The cached cards still paint, yet a message reports that the server is unreachable.
        assertTrue(model.message.value != null) // the server's absence is still told
    }

    @Test
    fun aForbiddenCompanyIsForgottenAndTheSessionMovesOn() {
        use(StubAccounts.ADA_TOKEN, StubAccounts.ACME)
        // Clearing the memberships on the server makes the next feed request for ACME come back
        // 403.
        stands.accounts.users.getValue(StubAccounts.ADA).memberships.clear()
        val refused = runCatching { runBlocking { container().aoa.current().feed(FeedQuery()) } }.exceptionOrNull()
        assertEquals(403, (refused as ApiException).statusCode)
        // The refusal makes the session forget the company and settle on NoMemberships.
        compose.waitUntil(10_000) { container().aoa.session.status.value == SessionStatus.NoMemberships }
        see("Get started")
        // The forbidden company is also removed from the saved settings.
        assertTrue(container().serverSettings.settings.value.companies.values.none { it.id == StubAccounts.ACME })
    }
}
