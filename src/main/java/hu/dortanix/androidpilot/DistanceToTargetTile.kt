/*
 * Shows the distance to the target in metres in a weighted data tile inside a row, or a dash when
 * live is false or no value applies.
 */
package hu.dortanix.androidpilot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class DistanceToTargetTile(
    private val live: Boolean,
    private val t: Protocol.Msg.Telemetry?,
    private val tile: Float,
    private val egysoros: Boolean,
) {
    @Composable
    operator fun RowScope.invoke() {
        DataTile(
            Icons.Filled.Straighten,
            "TÁVOLSÁG A CÉLTÓL",
            if (live && (t?.tavolsagM ?: -1) >= 0) "${t?.tavolsagM} m" else "-",
            tile,
            Modifier.weight(1f), egysoros = egysoros)
    }
}
