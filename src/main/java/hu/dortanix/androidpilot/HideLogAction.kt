/*
 * Callable that hides the log by setting the shared Compose flag to false.
 */
package hu.dortanix.androidpilot

import androidx.compose.runtime.MutableState

internal class HideLogAction(private val showLog: MutableState<Boolean>) : Function0<Unit> {
    override operator fun invoke() {
        showLog.value = false
    }
}
