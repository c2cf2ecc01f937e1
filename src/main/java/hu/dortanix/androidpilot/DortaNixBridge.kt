package hu.dortanix.androidpilot

import android.webkit.JavascriptInterface

/**
 * Javascript bridge for a page shown inside an Android WebView: the page asks for the
 * in-memory CSV directly and tells the app when it wants to close.
 *
 * @param csvProvider returns the capture serialized to CSV text.
 * @param onClose called when the page asks to close.
 */
class DortaNixBridge(
    val csvProvider: () -> String,
    val onClose: () -> Unit,
) {
    @JavascriptInterface
    fun csv(): String = csvProvider()

    @JavascriptInterface
    fun close() = onClose()
}
