/*
 * After a page finishes loading, calls the page's dortanixLoadFromBridge with the title and turns
 * the JavaScript result into a status message. An empty status means success. loaded becomes true
 * once any answer arrives, while a load error sets only the status.
 */
package hu.dortanix.androidpilot

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

internal class PageFinishedClient(
    private val title: String,
    private val status: MutableState<String>,
    private val loaded: MutableState<Boolean>
) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String) {
        // A dortanixLoadFromBridge hívás eredménye mutatja, hogy betöltötte-e
        // a fájlt.
        view.evaluateJavascript("window.dortanixLoadFromBridge(${jsString(title)})") { r ->
            val msg = when {
                r == null -> "A megjelenítő nem válaszolt."
                // The result arrives JSON-encoded, so a quote followed by ok anywhere in it counts
                // as success.
                r.contains("\"ok") -> ""
                // The text null is what evaluateJavascript gives when the expression yields no
                // value.
                r == "null" -> "A megjelenítő nem indult el (dortanixLoadFromBridge hiányzik)."
                else -> "A fájl betöltése nem sikerült: $r"
            }
            status.value = msg
            loaded.value = true
        }
    }
    override fun onReceivedError(view: WebView, request: WebResourceRequest?, error: WebResourceError?) {
        status.value = "Hiba: ${error?.description ?: "ismeretlen"}"
    }
}
