/*
 * Resets the shared names target to null when invoked as a no-argument callback.
 */
package hu.dortanix.androidpilot

import androidx.compose.runtime.MutableState

/** Clears the names target. */
class ClearNamesFor(private val namesFor: MutableState<Int?>) : () -> Unit {
    override fun invoke() { namesFor.value = null }
}
