package hu.dortanix.androidpilot

import androidx.compose.runtime.MutableState

/** Kiválasztja az adott pontot a névadó párbeszédben. */
internal class PointNameSelect(private val s: Int, private val selected: MutableState<Int>) : Function0<Unit> {
    override fun invoke() {
        // Writing the state recomposes whatever reads the selected slot.
        selected.value = s
    }
}
