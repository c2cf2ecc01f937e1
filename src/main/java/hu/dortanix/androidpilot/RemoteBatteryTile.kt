/*
 * Shows the remote's battery voltage in a weighted data tile inside a row. When live is false or
 * no reading applies, it shows a dash in the accent colour.
 */
package hu.dortanix.androidpilot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SettingsRemote
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class RemoteBatteryTile(
    private val live: Boolean,
    private val t: Protocol.Msg.Telemetry?,
    private val vTav: Float,
    private val tile: Float,
    private val egysoros: Boolean,
) {
    @Composable
    operator fun RowScope.invoke() {
        DataTile(
            Icons.Filled.SettingsRemote,
            "TÁVIRÁNYÍTÓ AKKU",
            if (live && (t?.txVbatCv ?: 0) > 50) "%.1f V".format(vTav) else "-",
            tile,
            Modifier.weight(1f),
            if (live && (t?.txVbatCv ?: 0) > 50) battColor(vTav) else Accent, egysoros = egysoros
        )
    }
}
