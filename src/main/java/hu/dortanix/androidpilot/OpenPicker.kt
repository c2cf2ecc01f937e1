/*
 * Shows the picker when invoked, by setting the shared showPicker flag true.
 */
package hu.dortanix.androidpilot

import androidx.compose.runtime.MutableState

/** Shows the picker. */
class OpenPicker(private val showPicker: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showPicker.value = true }
}
