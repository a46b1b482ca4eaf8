package com.vallevik.billscanner

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.vallevik.billscanner.data.settings.ServerMode
import com.vallevik.billscanner.stubs.StandIns
import com.vallevik.billscanner.stubs.StubAccounts
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/** "Get started", for a user in no company yet, against the server stand-in (real mode). */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class GetStartedTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val stand = StandIns()

    @After fun close() = stand.close()

    @Test
    fun aUserWithNoCompanyGetsStartedOpensSettingsAndChecksAgainOnceLetIn() {
        compose.useServer(ServerMode.REAL, baseUrl = stand.server.baseUrl, devToken = StubAccounts.NINA_TOKEN)
        // The server's own page for her: the welcome card naming the company she asked to join.
        compose.waitForText("Welcome, Nina Ny", 30_000)
        compose.waitForText("Acme AS")
        compose.onAllNodesWithText("Settings")[0].performClick()
        compose.waitForText("Show the All tab")
        // Settings is exempt from the pull back to "Get started"; Back returns there.
        compose.activity.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("Welcome, Nina Ny")
        // Once the owner has let her in, checking again refreshes the session and takes her home.
        stand.accounts.users.getValue(StubAccounts.NINA).memberships[StubAccounts.ACME] = "Member"
        compose.onAllNodesWithText("Not now")[0].performClick() // the phone's no-screen-lock notice
        compose.onAllNodesWithText("Check again")[0].performClick()
        compose.waitForText("People", 30_000)
    }
}
