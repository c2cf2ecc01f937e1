/*
 * Hides the picker when invoked, by setting the shared flag to false.
 */
package hu.dortanix.androidpilot

import androidx.compose.runtime.MutableState

/** Close the picker. */
class ClosePicker(private val showPicker: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showPicker.value = false }
}
