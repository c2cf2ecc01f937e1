package hu.dortanix.androidpilot.radio

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Host side of a Robolectric run: reads the Compose screens (the activity's and each dialog's)
 * through their semantics, taps them, runs the main looper while the app's USB threads work, and
 * draws the windows into a PNG.
 */
object Screen {
    private val roots = CopyOnWriteArrayList<ViewRootForTest>()

    /**
     * Call before the activity is built, so that its Compose roots are seen. Frames then come at
     * their times on the looper's clock: a frame that advanced the clock itself would start the
     * next one at once, and an endless animation (a progress spinner) would never let it idle.
     */
    fun watch() {
        roots.clear(); ViewRootForTest.onViewCreatedCallback = { roots += it }
        ShadowChoreographer.setPaused(true)
    }

    /**
     * Call after the activity is destroyed. Idling the looper runs what the app posted last:
     * Compose's one main dispatcher stays stuck for the later tests of the JVM if a posted
     * dispatch is dropped with the looper's queue.
     */
    fun stopWatching() {
        shadowOf(Looper.getMainLooper()).idle()
        ViewRootForTest.onViewCreatedCallback = null; roots.clear()
    }

    /**
     * Runs the main looper for [ms] of its clock in small steps, keeping it in step with the wall
     * clock that the app's USB threads and timers read (System.currentTimeMillis is not faked).
     */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun run(ms: Long) {
        val start = System.currentTimeMillis()
        var done = 0L
        while (done < ms) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Robolectric draws no frames by itself, and Compose measures (and composes what
            // layout decides, like BoxWithConstraints) only then.
            live().forEach { it.measureAndLayoutForTest() }
            done += 20
            val ahead = done - (System.currentTimeMillis() - start)
            if (ahead > 0) Thread.sleep(ahead)
        }
    }

    /** Runs until [done] holds, at most [ms]. */
    fun runUntil(ms: Long = 10_000, done: () -> Boolean): Boolean {
        var left = ms
        while (!done() && left > 0) { run(50); left -= 50 }
        return done()
    }

    private fun live() = roots.filter { (it as View).isAttachedToWindow }

    fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        live().forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun textOf(n: SemanticsNode) = (n.config.getOrNull(SemanticsProperties.Text).orEmpty() +
        listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText))).joinToString(" ") { it.text }

    fun texts(): List<String> = nodes().map(::textOf).filter { it.isNotBlank() }

    fun has(text: String) = texts().any { text in it }

    /** Taps the nearest clickable node at or above the node showing [text]; the looper does not run. */
    fun tap(text: String) {
        var n: SemanticsNode? = nodes().firstOrNull { textOf(it) == text } ?: nodes().firstOrNull { text in textOf(it) }
            ?: error("Not on screen: $text")
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        checkNotNull(n) { "Nothing to tap at: $text" }.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Draws every live window, the activity first, into a PNG. */
    fun shot(file: File) {
        val views = live().map { (it as View).rootView }.distinct()
        val main = views.first()
        val bmp = Bitmap.createBitmap(main.width, main.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        for (v in views) {
            val at = IntArray(2).also { v.getLocationOnScreen(it) }
            canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); v.draw(canvas); canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
