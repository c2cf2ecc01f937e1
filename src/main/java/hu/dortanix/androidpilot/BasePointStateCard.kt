/*
 * Renders one weighted state card in a row, showing whether key 0 is present in the points map.
 */
package hu.dortanix.androidpilot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class BasePointStateCard(
    private val pts: Map<Int, Pair<Int, Int>>,
    private val tile: Float,
    private val egysoros: Boolean,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Weight 1f makes this card share the row width with its weighted siblings.
        StateCard("BÁZIS PONT", pts.contains(0), tile, Modifier.weight(1f), egysoros)
    }
}
