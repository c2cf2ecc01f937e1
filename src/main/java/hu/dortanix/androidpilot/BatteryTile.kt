/*
 * Shows the boat battery voltage in a weighted data tile inside a row. When live is false or no
 * reading applies, it shows a dash in the accent colour.
 */
package hu.dortanix.androidpilot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryFull
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class BatteryTile(
    private val live: Boolean,
    private val t: Protocol.Msg.Telemetry?,
    private val vHajo: Float,
    private val tile: Float,
    private val egysoros: Boolean,
) {
    @Composable
    operator fun RowScope.invoke() {
        DataTile(
            Icons.Filled.BatteryFull,
            "HAJÓ AKKUMULÁTOR",
            if (live && (t?.vbatCv ?: 0) > 50) "%.1f V".format(vHajo) else "-",
            tile,
            Modifier.weight(1f),
            if (live && (t?.vbatCv ?: 0) > 50) battColor(vHajo) else Accent, egysoros = egysoros
        )
    }
}
