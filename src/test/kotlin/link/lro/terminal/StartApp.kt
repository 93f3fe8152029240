/*
 * Boots the app under the app rule and dumps what it shows: every text and content description in
 * all semantics roots is printed depth first with the prefix SCREEN:, descriptions in brackets,
 * then the window's decor view is drawn into an ARGB bitmap and compressed to PNG. The NATIVE
 * graphics mode is what makes the canvas draw real pixels instead of an empty bitmap.
 */
package link.lro.terminal

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import java.io.File
import link.lro.agent.appRule
import link.lro.host.LroTestRunner
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): Robolectric boots the app from its manifest (TerminalApp, then MainActivity)
 * with the stand-ins running, prints the texts on screen and writes target/start.png.
 */
@RunWith(LroTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val rule = appRule()

    @Test
    fun start() {
        // Started services run and the UI idles first, so the screen is read after they have
        // acted.
        Host.runStartedServices()
        rule.waitForIdle()
        // For each node its own texts come first, then its descriptions, then those of its
        // children in order.
        fun texts(n: SemanticsNode): List<String> =
            (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
                (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()).map { "[$it]" } +
                n.children.flatMap(::texts)
        // The unmerged tree keeps child nodes separate, and each root, for example a dialog's, is
        // printed in turn.
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { root ->
            texts(root).forEach { println("SCREEN: $it") }
        }
        val view = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // The view is drawn on the UI thread, where Android views must be touched.
        rule.runOnUiThread { view.draw(Canvas(bmp)) }
        val out = File(System.getProperty("user.dir"), "target/start.png")
        // PNG is lossless, so the quality value of 100 does not change the output.
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREENSHOT: ${out.absolutePath} ${bmp.width}x${bmp.height}")
    }
}
