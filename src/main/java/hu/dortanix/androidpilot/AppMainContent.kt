/*
 * Fills the whole screen with a BoxWithConstraints and draws AppBoxContent inside it, passing the
 * link and the four shared UI states.
 */
package hu.dortanix.androidpilot

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** Main container filling the screen. */
@Composable
internal fun AppMainContent(
    link: BoatLink,
    showPicker: MutableState<Boolean>,
    showMapFiles: MutableState<Boolean>,
    namesFor: MutableState<Int?>,
    sonarFull: MutableState<Boolean>,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The same MutableState objects are passed on, so writes made inside reach the caller's
        // state.
        AppBoxContent(link, showPicker, showMapFiles, namesFor, sonarFull)
    }
}
