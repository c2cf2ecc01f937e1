package hu.dortanix.androidpilot

import androidx.compose.runtime.MutableState

/** Map file chosen: store it as the 3D map and close the map-files list. */
class MapSelected(
    private val map3d: MutableState<Pair<String, String>?>,
    private val showMapFiles: MutableState<Boolean>,
) : (String, String) -> Unit {
    override fun invoke(csv: String, name: String) {
        // Pair order is (csv, name): readers take first as the csv, second as the name.
        map3d.value = csv to name
        showMapFiles.value = false
    }
}
