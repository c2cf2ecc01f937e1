/*
 * Shows the distance to base in whole metres in a weighted data tile inside a row, or a dash when
 * live is false or no value applies.
 */
package hu.dortanix.androidpilot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class DistanceToBaseTile(
    private val live: Boolean,
    private val t: Protocol.Msg.Telemetry?,
    private val tile: Float,
    private val egysoros: Boolean,
) {
    @Composable
    operator fun RowScope.invoke() {
        DataTile(
            Icons.Filled.Home,
            "TÁVOLSÁG A BÁZISTÓL",
            if (live && (t?.bazisTavM ?: -1) >= 0) "${t?.bazisTavM} m" else "-",
            tile,
            Modifier.weight(1f), egysoros = egysoros)
    }
}
