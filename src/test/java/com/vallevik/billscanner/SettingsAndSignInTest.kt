package com.vallevik.billscanner

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import com.vallevik.billscanner.data.settings.ServerMode
import com.vallevik.billscanner.stubs.StandIns
import com.vallevik.billscanner.stubs.StubAccounts
import com.vallevik.billscanner.ui.server.ServerViewModel
import com.vallevik.billscanner.ui.theme.ThemeMode
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowBiometricPrompt

/** Settings, sign-in through AppAuth against the sign-in stand-in, the company picker and the app lock. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SettingsAndSignInTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val stand = StandIns()

    @After fun close() = stand.close()

    /**
     * Reads compose.activity afresh on each access instead of holding one reference.
     */
    private val activity get() = compose.activity

    /** Waits for [condition], running the main looper meanwhile: AppAuth answers through it. */
    private fun await(condition: () -> Boolean) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * The second argument searches the unmerged semantics tree, so text inside merged nodes such
     * as buttons also counts, and matching is by substring.
     */
    private fun see(text: String) = await { compose.onAllNodes(hasText(text, substring = true), true).fetchSemanticsNodes().isNotEmpty() }

    /** Real mode against the stand-ins with no token: the sign-in screen. A browser is installed for AppAuth. */
    private fun toSignIn() {
        // pointApp writes into serverSettings, so the container must be ready before it is
        // touched.
        await { container().ready.value }
        // With no dev token the real mode has no session, which is what puts up the sign-in wall.
        stand.pointApp(container().serverSettings, devToken = null)
        val pm = shadowOf(activity.packageManager)
        // The fake browser is registered as an installed package with a signature as well as a
        // name, not only as a resolver entry.
        pm.installPackage(PackageInfo().apply { packageName = "test.browser"; signatures = arrayOf(Signature("00")) })
        // An http VIEW intent with the BROWSABLE category and an empty host, the generic web-link
        // shape that the resolve entry below answers.
        val view = Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.fromParts("http", "", null))
        pm.addResolveInfoForIntent(view, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "test.browser"; name = "test.browser.Main" }
            // The filter declares BROWSABLE and both http and https, so anything that inspects the
            // resolved filter sees a browser for ordinary web links.
            filter = IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("http"); addDataScheme("https") }
        })
        // "Create account" is used here as the mark that the sign-in screen is up.
        see("Create account")
    }

    /** Taps [button] and answers the browser step with [answer]. */
    private fun browse(button: String, answer: (Intent) -> Intent) {
        // The click starts an activity for result (the browser step); peeking waits for it without
        // consuming it, and the next call takes it off the queue.
        compose.onNodeWithText(button).performClick()
        await { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val launched = shadowOf(activity).nextStartedActivityForResult.intent
        // The answer function receives the launched intent, so the reply can be built from the
        // request before it is delivered as RESULT_OK.
        shadowOf(activity).receiveResult(launched, Activity.RESULT_OK, answer(launched))
    }

    private fun signIn() {
        toSignIn()
        browse("Sign in") { stand.keycloak.answer(it) }
        // Waits for the session to be stored before looking for home; "People" is the home
        // screen's mark in these tests.
        await { container().keycloak.isSignedIn() }
        see("People")
    }

    /**
     * The lock is decided from time spent away: CREATED stops the activity, the looper clock jumps
     * by [away], and RESUMED brings it back. The tests show that 1 minute stays unlocked and 6
     * minutes locks.
     */
    private fun lockAfter(away: Duration) {
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        shadowOf(Looper.getMainLooper()).idleFor(away)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
    }

    /**
     * The back dispatcher is driven from the main thread, so the press is posted there.
     */
    private fun back() = activity.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }

    /**
     * Marks the keyguard as secure so the lock can be answered with the screen lock; without this
     * call the device counts as having none, which the notice tests rely on.
     */
    private fun secureDevice() =
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)

    @Test
    fun signInThroughTheIssuerReachesHome() {
        signIn()
        // Taken off the main thread: a keep-alive refresh may hold the token source and answer through the main looper.
        val token = CoroutineScope(Dispatchers.IO).async { container().tokenSource.accessToken() }
        await { token.isCompleted }
        assertTrue(runBlocking { token.await() }!!.startsWith("at-"))
    }

    @Test
    fun theSessionIsKeptAliveWhileTheAppIsInView() {
        signIn()
        val first = container().authStore.read().accessToken
        // Moves the main looper clock forward by the whole access-token lifetime, so a keep-alive
        // refresh must run; the wait then polls until the stored token differs from the first one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(stand.keycloak.accessSeconds))
        await { container().authStore.read().accessToken != first }
    }

    @Test
    fun createAccountOpensRegistrationAndLandsOnGetStarted() {
        toSignIn()
        // Registration goes through the same browser step as sign-in, and a new account lands on
        // Get started, having no company yet.
        browse("Create account") { stand.keycloak.answer(it) }
        see("Get started")
        assertTrue(stand.accounts.users.values.any { it.name == "Nils Ny" })
    }

    @Test
    fun cancelledThenFailedSignInIsShown() {
        toSignIn()
        browse("Sign in") { stand.keycloak.cancelled() }
        // A cancelled browser step must leave the sign-in button in place with nothing signed in.
        compose.waitForIdle()
        compose.onNodeWithText("Sign in").assertExists()
        browse("Sign in") { stand.keycloak.answer(it, userId = "nobody") }
        see("User not found")
        assertFalse(container().keycloak.isSignedIn())
    }

    @Test
    fun aSessionOfAnEarlierIssuerIsDroppedWithTheMovedNotice() {
        signIn()
        // Moving the saved issuer away from the one that issued the stored session makes restore()
        // treat that session as stale.
        container().serverSettings.save { it.copy(issuer = stand.keycloak.issuer + "-new") }
        // restore() is a suspend function, so the test blocks on it.
        runBlocking { container().keycloak.restore() }
        see("RisiWork has moved")
    }

    @Test
    fun settingsFromSignInTakeBlankThenRealAddressesDevTokenAndTheme() {
        await { container().ready.value }
        // A blank-by-whitespace address in real mode gives the sign-in screen with its link to the
        // server settings.
        compose.useServer(ServerMode.REAL, baseUrl = "  ")
        compose.onNodeWithText("Server address settings").performClick()
        see("Server address")
        compose.onNodeWithTag("base-url").performTextReplacement(stand.server.baseUrl)
        compose.onNodeWithTag("issuer").performTextReplacement(stand.keycloak.issuer)
        compose.onNodeWithText("Save").performScrollTo().performClick()
        // Waits for the save to land before entering the token, so the token is used against the
        // new addresses.
        await { container().serverSettings.settings.value.issuer == stand.keycloak.issuer }
        // The token is padded with spaces; sign-in only succeeds if they are trimmed before use.
        compose.onNodeWithTag("dev-token").performScrollTo().performTextReplacement(" ${StubAccounts.ADA_TOKEN} ")
        compose.onNodeWithText("Use this token").performScrollTo().performClick()
        // Signed in, the app starts over at home, in the session's company; its Settings tile opens the screen again.
        see("People")
        // The dev token's session picks the ACME company on its own, with no picker.
        await { container().aoa.session.company.value?.id == StubAccounts.ACME }
        compose.onNodeWithText("Settings").performScrollTo().performClick()
        see("Signed in as Ada Demo")
        // The server's users list: the people with app access.
        see("Users")
        compose.onNodeWithText("Users").performScrollTo().performClick()
        see("Bo Berg")
        back()
        compose.onNodeWithText("Dark").performScrollTo().performClick()
        assertEquals(ThemeMode.DARK, container().themeSettings.mode.value)
        // The demo-data choice switches the server mode back to FAKE.
        compose.onNodeWithText("Demo data").performScrollTo().performClick()
        await { container().serverSettings.settings.value.mode == ServerMode.FAKE }
    }

    @Test
    fun choosingTheCompanyServerInSettingsStaysThereForAddressesAndAToken() {
        // Starts in the default fake mode, which opens home directly.
        see("People")
        compose.onNodeWithText("Settings").performScrollTo().performClick()
        compose.onNodeWithText("Company server").performScrollTo().performClick()
        // The address fields appear only after the company-server choice is applied, so the wait
        // is on the field's tag.
        await { compose.onAllNodesWithTag("base-url").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("base-url").performTextReplacement(stand.server.baseUrl)
        compose.onNodeWithText("Save").performScrollTo().performClick()
        compose.onNodeWithTag("dev-token").performScrollTo().performTextReplacement(StubAccounts.ADA_TOKEN)
        compose.onNodeWithText("Use this token").performScrollTo().performClick()
        see("Signed in as Ada Demo")
    }

    @Test
    fun signOutFromSettingsReturnsToSignIn() {
        signIn()
        compose.onNodeWithText("Settings").performScrollTo().performClick()
        see("Signed in as")
        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        await { !container().keycloak.isSignedIn() }
        // Settings stays open behind the wall, offering sign-in again; any other screen is sign-in.
        see("Sign in")
        // A setting visible only on the Settings screen, proving it stayed open after sign-out.
        see("Show the All tab")
        // Leaving Settings lands on the sign-in screen.
        back()
        see("Create account")
    }

    @Test
    fun aCompanyNoLongerChosenOffersNoRequestsToJoin() {
        compose.useServer(ServerMode.REAL, baseUrl = stand.server.baseUrl, devToken = StubAccounts.ADA_TOKEN)
        see("People")
        // The view model is built directly on the UI thread rather than through a screen, so its
        // state can be read here.
        val model = compose.runOnUiThread { ServerViewModel(container().aoa, container().serverSettings) }
        // A member of a company is offered both the users list and requests to join.
        await { model.state.value.offersRequests && model.state.value.offersUsers }
        // A member of no company: the next check finds none chosen.
        compose.useServer(ServerMode.REAL, baseUrl = stand.server.baseUrl, devToken = StubAccounts.NINA_TOKEN)
        see("Get started")
        // check() is rerun by hand; the state must drop the users list and the requests to join
        // together.
        compose.runOnUiThread { model.check() }
        await { !model.state.value.offersUsers }
        assertFalse(model.state.value.offersRequests)
    }

    @Test
    fun companyPickerChoosesTheCompany() {
        // This token's user has two memberships, so the session stops at the picker.
        compose.useServer(ServerMode.REAL, baseUrl = stand.server.baseUrl, devToken = StubAccounts.BO_TOKEN)
        see("Birch Bygg AS")
        compose.onNodeWithText("Birch Bygg AS").performClick()
        see("People")
        assertEquals(StubAccounts.BIRCH, container().aoa.session.company.value?.id)
    }

    @Test
    fun theSessionLocksAfterALongBackgroundAndUnlocksWithTheScreenLock() {
        signIn()
        secureDevice()
        // One minute away is under the lock threshold, so the session stays unlocked.
        lockAfter(Duration.ofMinutes(1))
        assertFalse(container().keycloak.locked.value)
        lockAfter(Duration.ofMinutes(6))
        see("RisiWork is locked")
        // Waits until the lock screen has shown the biometric prompt, then answers it as a success
        // through Robolectric's shadow.
        await { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        see("People")
        assertFalse(container().keycloak.locked.value)
    }

    @Test
    fun signOutOnTheLockScreenLetsAnotherAccountSignIn() {
        signIn()
        secureDevice()
        lockAfter(Duration.ofMinutes(6))
        see("RisiWork is locked")
        // Signing out from the lock screen drops the session and goes straight to the sign-in
        // screen.
        compose.onNodeWithText("Sign out").performClick()
        see("Create account")
        assertFalse(container().keycloak.isSignedIn())
    }

    @Test
    fun noScreenLockNoticeIsDismissedForGood() {
        signIn()
        see("Protect RisiWork with your fingerprint")
        compose.onNodeWithText("Not now").performClick()
        await { !container().keycloak.lockNotice.value }
        // The dismissal is stored in authStore, not only in the in-memory notice flag, so it holds
        // across starts.
        assertTrue(container().authStore.lockNoticeShown)
    }

    @Test
    fun noScreenLockNoticeOpensTheSecuritySettings() {
        signIn()
        see("Protect RisiWork with your fingerprint")
        compose.onNodeWithText("Open Settings").performClick()
        // The notice's button starts the system security settings.
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
