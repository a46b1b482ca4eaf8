package com.vallevik.billscanner

import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.vallevik.billscanner.stubs.UpdateHost
import com.vallevik.billscanner.update.UpdateState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

/** The app's own updates, against the update host stand-in. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class UpdateTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A new host per test instance, closed in stop().
     */
    private val updates = UpdateHost()

    @After fun stop() = updates.close()

    private fun pointAndCheck() {
        compose.waitUntil(10_000) { container().ready.value }
        updates.pointAt(compose.activity)
        // check() is a suspend function, so the test blocks until it finishes.
        runBlocking { container().updater.check(true) }
    }

    @Test
    fun dismissingTheFooterHidesOnlyThatBuild() {
        pointAndCheck()
        compose.waitForText("Version 0.4.42 (42) is available")
        compose.onNodeWithText("Not now").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("is available", substring = true)).fetchSemanticsNodes().isEmpty() }
        // A higher build after the dismissal must bring the footer back, showing that "Not now"
        // hid only build 42.
        updates.versionCode = 43
        runBlocking { container().updater.check(true) }
        compose.waitForText("Version 0.4.43 (43) is available")
    }

    @Test
    fun aRequiredUpdateHoldsTheAppBehindTheGateUntilInstalled() {
        // With the minimum at 42 the check treats the update as required, which puts up the gate.
        updates.minVersionCode = 42
        // No APK body makes the first download fail, so the error screen and its retry come first.
        updates.apk = null
        pointAndCheck()
        compose.waitForText("Update required")
        // Behind the gate no Settings entry is reachable.
        assertTrue(compose.onAllNodesWithText("Settings").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("Update").performClick()
        compose.waitForText("The update failed")
        updates.apk = "package".toByteArray()
        var installed = false
        // Records whether the installer session finished successfully; this is the only signal
        // that the retry reached the package installer.
        compose.activity.application.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) = Unit
            override fun onBadgingChanged(sessionId: Int) = Unit
            override fun onActiveChanged(sessionId: Int, active: Boolean) = Unit
            override fun onProgressChanged(sessionId: Int, progress: Float) = Unit
            override fun onFinished(sessionId: Int, success: Boolean) { installed = success }
        })
        compose.onNodeWithText("Try again").performClick()
        // The installer reports on the main looper, which waitUntil leaves to itself.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); installed }
        // After a successful commit the updater stays in Installing rather than returning to idle.
        assertTrue(container().updater.state.value is UpdateState.Installing)
        compose.waitForText("Installing version 0.4.42 (42)")
    }

    @Test
    fun settingsCheckForUpdatesFindsTheNewBuild() {
        compose.waitUntil(10_000) { container().ready.value }
        updates.pointAt(compose.activity)
        compose.waitForText("Settings")
        // More than one node can read "Settings", so the first match is tapped.
        compose.onAllNodesWithText("Settings")[0].performScrollTo().performClick()
        // The screen's own check ends by adding the server's offers (the last is "Requests to
        // join") above the button; landing while the button is tapped, they moved it from under
        // the tap, and no check ran.
        compose.waitForText("Requests to join")
        // Tapping the button runs a check from Settings, which reports the build and also raises
        // the footer.
        compose.onNodeWithText("Check for updates").performScrollTo().performClick()
        compose.waitForText("Build 42 is available.")
        compose.waitForText("Version 0.4.42 (42) is available")
    }
}
