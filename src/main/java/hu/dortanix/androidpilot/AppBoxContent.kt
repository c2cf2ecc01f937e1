/*
 * Lays out the main screen from its known size: a top bar, an upper row with the map, a
 * status-and-data column and the compass, then a lower row with the sonar and the depth map. Every
 * panel gets the same link. The four mutable states are only wrapped into objects handed to the
 * bar and panels, so they are switched from there. Height thresholds set the padding, the status
 * height and the lower row's share.
 */
package hu.dortanix.androidpilot

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun BoxWithConstraintsScope.AppBoxContent(
    link: BoatLink,
    showPicker: MutableState<Boolean>,
    showMapFiles: MutableState<Boolean>,
    namesFor: MutableState<Int?>,
    sonarFull: MutableState<Boolean>
) {
            // Below 520dp this flag shrinks the outer padding to 4dp and the status box to 82dp,
            // and it is also passed to StatusPanel and DataPanel.
            val kicsi = maxHeight < 520.dp
            // Alacsony kijelzőn az alsó sor kisebb súlyt kap
            val alsoSuly = when {
                // The upper row has weight 1f, so at 560dp the lower row gets 0.38/1.38, about 28%
                // of the leftover height, and at 700dp it gets 0.62/1.62, about 38%.
                maxHeight < 600.dp -> 0.38f
                else -> 0.62f
            }
            Column(Modifier.fillMaxSize().padding(if (kicsi) 4.dp else 6.dp)) {

                TopBar(
                    link,
                    OpenPicker(showPicker),
                    OpenMapFiles(showMapFiles)
                )

                Spacer(Modifier.height(6.dp))

                // FENT: térkép + állapot + adatoszlop + iránytű
                Row(Modifier.fillMaxWidth().weight(1f)) {
                    // Térkép (bal, nagy)
                    Box(Modifier.weight(1.2f).fillMaxHeight()) {
                        // The row weights sum to 3.45, so the map takes 1.2/3.45, about 35% of the
                        // width left after the spacers.
                        MapPanel(link)
                    }
                    Spacer(Modifier.width(6.dp))
                    // Középső oszlop: állapot (fent), adatok (lent)
                    Column(Modifier.weight(1.3f).fillMaxHeight()) {
                        // The status box has a fixed height, and the data box below it takes the
                        // rest of the column through weight 1f.
                        Box(Modifier.fillMaxWidth().height(if (kicsi) 82.dp else 100.dp)) {
                            // The slot is read when tapped, not when composed.
                            StatusPanel(link, kicsi, SetNamesForSelected(link, namesFor))
                        }
                    Spacer(Modifier.height(6.dp))
                    Box(Modifier.fillMaxWidth().weight(1f)) {
                            DataPanel(link, kicsi)
                        }
                    }
                    // Jobb: iránytű
                    Spacer(Modifier.width(6.dp))
                    // The compass takes 0.95/3.45 of the row, about 28%.
                    Box(Modifier.weight(0.95f).fillMaxHeight()) {
                        CompassPanel(link)
                    }
                }

                Spacer(Modifier.height(6.dp))

                // ALUL: sonar + mélységtérkép
                Row(Modifier.fillMaxWidth().weight(alsoSuly)) {
                    // The sonar takes 1.35 of 2.35, about 57% of the lower row, and the depth map
                    // takes the rest.
                    Box(Modifier.weight(1.35f).fillMaxHeight()) {
                        SonarPanel(link, OpenSonarFull(sonarFull))
                    }
                    Spacer(Modifier.width(6.dp))
                    Box(Modifier.weight(1.0f).fillMaxHeight()) {
                        DepthMapPanel(link)
                    }
                }
            }
}
