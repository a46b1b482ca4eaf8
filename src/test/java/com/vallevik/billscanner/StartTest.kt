package com.vallevik.billscanner

import android.os.Looper
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.vallevik.billscanner.aoa.session.SessionStatus
import com.vallevik.billscanner.stubs.StandIns
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication

/**
 * The app's start, as the README runs it: MainActivity through the real application and container.
 * It prints what the screen shows and saves target/screenshots/start.png. With
 * -Dbillscanner.server=stubs it first points the app at the server and sign-in stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startLeavesTheSplashForTheRouteTheSessionPicks() {
        compose.waitUntil(10_000) { container().ready.value }
        val standIns = StandIns.startIfAsked(container().serverSettings)
        try {
            // Fake mode (the default): one demo company, so the session is ready and home opens.
            // Against the stand-ins with a token, the session first settles for the stand-in's user,
            // then the route it picks opens and loads (no spinner left). The splash shows no text;
            // the first route does.
            if (standIns != null && container().serverSettings.settings.value.devToken != null) {
                compose.waitUntil(15_000) {
                    val session = container().aoa.session
                    session.status.value != SessionStatus.Loading && session.me.value?.userId in standIns.accounts.users
                }
                val spinner = SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate)
                compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); compose.onAllNodes(spinner).fetchSemanticsNodes().isEmpty() }
            }
            compose.waitUntil(15_000) { compose.screenTexts().isNotEmpty() }
            if (standIns == null) compose.waitForText("People")
            compose.waitForIdle()
            val texts = compose.screenTexts()
            println("Screen: " + texts.joinToString(" | "))
            val png = screenshot(compose.activity, "start")
            println("Screenshot: ${png.absolutePath}")
            assertTrue(standIns != null || texts.contains("Ask"))
        } finally {
            standIns?.close()
        }
    }
}
