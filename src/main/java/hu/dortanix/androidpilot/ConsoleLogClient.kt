/*
 * Collects WebView console messages into a Compose state list as lines of level, message and
 * source line number.
 */
package hu.dortanix.androidpilot

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ConsoleLogClient(private val logs: SnapshotStateList<String>) :
    WebChromeClient() {
    override fun onConsoleMessage(m: ConsoleMessage): Boolean {
        logs.add("${m.messageLevel()}: ${m.message()} (sor ${m.lineNumber()})")
        // Drops the oldest entries so at most 60 lines stay; returning true marks the message as
        // handled.
        while (logs.size > 60) logs.removeAt(0)
        return true
    }
}
