package hu.dortanix.androidpilot

import androidx.compose.runtime.MutableState

/** Sets the names target to the link's selected slot. */
class SetNamesForSelected(
    private val link: BoatLink,
    private val namesFor: MutableState<Int?>,
) : () -> Unit {
    /**
     * Copies the slot at call time; later selection changes do not update namesFor.
     */
    override fun invoke() { namesFor.value = link.selectedSlot }
}
