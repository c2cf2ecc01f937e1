/*
 * Shows the map-files list when invoked, by setting its shared flag true.
 */
package hu.dortanix.androidpilot

import androidx.compose.runtime.MutableState

/** Shows the map-files list. */
class OpenMapFiles(private val showMapFiles: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showMapFiles.value = true }
}
