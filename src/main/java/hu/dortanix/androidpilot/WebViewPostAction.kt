/*
 * Callable that queues onBack on the WebView's UI thread through post, instead of running it at
 * once.
 */
package hu.dortanix.androidpilot

import android.webkit.WebView

internal class WebViewPostAction(
    private val view: WebView,
    private val onBack: () -> Unit
) : Function0<Unit> {
    override operator fun invoke() {
        view.post { onBack() }
    }
}
