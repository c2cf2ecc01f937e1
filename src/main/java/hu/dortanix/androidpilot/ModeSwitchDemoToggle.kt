package hu.dortanix.androidpilot

import androidx.compose.ui.geometry.Offset

/**
 * Koppintásra demó vagy éles módba állítja a kapcsolatot.
 */
internal class ModeSwitchDemoToggle(private val link: BoatLink, private val isDemo: Boolean) : Function1<Offset, Unit> {
    override fun invoke(tap: Offset) {
        // The tap position is ignored; isDemo is fixed at construction.
        link.demoMode(isDemo)
    }
}
