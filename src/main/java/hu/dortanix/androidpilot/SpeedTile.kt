/*
 * Shows speed in metres per second with one decimal in a weighted data tile inside a row, or a
 * dash when live is false.
 */
package hu.dortanix.androidpilot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Speed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class SpeedTile(
    private val live: Boolean,
    private val t: Protocol.Msg.Telemetry?,
    private val tile: Float,
    private val egysoros: Boolean,
) {
    @Composable
    operator fun RowScope.invoke() {
        DataTile(
            Icons.Filled.Speed,
            "SEBESSÉG",
            if (live) "%.1f m/s".format(t?.speedMs ?: 0f) else "-",
            tile,
            Modifier.weight(1f), egysoros = egysoros)
    }
}
