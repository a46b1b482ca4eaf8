package com.vallevik.billscanner

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.imageDecoderEnabled
import com.vallevik.billscanner.data.settings.ServerMode
import com.vallevik.billscanner.stubs.FakeAndroidKeyStore
import java.io.File
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/*
 * How the tests start the app: the test class carries @LazyApplication(LazyLoad.ON), so the real
 * BillScannerApp is created only when the activity launches; [HostRule] (order 0) installs the
 * host's parts first, and createAndroidComposeRule<MainActivity>() (order 1) launches the app.
 */

/**
 * Installs the host's parts (the Android Keystore stand-in) before the app starts. Images decode
 * through BitmapFactory here: Coil's default ImageDecoder path reads a native file descriptor,
 * which aborts this host's JVM (Robolectric's native graphics).
 */
class HostRule : ExternalResource() {
    override fun before() {
        FakeAndroidKeyStore.install()
        SingletonImageLoader.setUnsafe { ImageLoader.Builder(it).imageDecoderEnabled(false).build() }
    }

    override fun after() = SingletonImageLoader.reset()
}

/** The running app's container. */
fun container(): AppContainer = ApplicationProvider.getApplicationContext<BillScannerApp>().container

/** Waits for the container's start to finish, then stores server settings the way the settings screen does. */
fun ComposeTestRule.useServer(mode: ServerMode, baseUrl: String = "", devToken: String? = null) {
    waitUntil(10_000) { container().ready.value }
    container().serverSettings.save { it.copy(mode = mode, baseUrl = baseUrl, devToken = devToken) }
}

/**
 * Waits until a node with [text] (substring) is on screen. Each check first runs what is due on the
 * main looper (answers from background threads land there), which compose's wait alone doesn't.
 */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000) {
    waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
}

/** Every text on screen, in tree order. */
fun ComposeTestRule.screenTexts(): List<String> {
    val out = mutableListOf<String>()
    fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
        node.children.forEach(::walk)
    }
    walk(onRoot(useUnmergedTree = true).fetchSemanticsNode())
    return out.filter { it.isNotBlank() }
}

/** Draws the activity's window into a PNG under target/screenshots (needs @GraphicsMode(NATIVE)). */
fun screenshot(activity: ComponentActivity, name: String): File {
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    activity.runOnUiThread { view.draw(Canvas(bitmap)) }
    return File("target/screenshots/$name.png").apply {
        parentFile!!.mkdirs()
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
