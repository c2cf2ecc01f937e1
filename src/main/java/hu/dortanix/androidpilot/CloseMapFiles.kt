/*
 * Hides the map-files picker when invoked, by writing false to the shared flag.
 */
package hu.dortanix.androidpilot

import androidx.compose.runtime.MutableState

/** Close the map-files picker. */
class CloseMapFiles(private val showMapFiles: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showMapFiles.value = false }
}
