package hu.dortanix.androidpilot

import androidx.compose.runtime.MutableState

/** Clears the 3D map selection and the link's map CSV. */
class ClearMap3d(
    private val link: BoatLink,
    private val map3d: MutableState<Pair<String, String>?>,
) : () -> Unit {
    /**
     * Null means no 3D map is selected; the link's CSV is cleared too.
     */
    override fun invoke() { map3d.value = null; link.clearMapCsv() }
}
