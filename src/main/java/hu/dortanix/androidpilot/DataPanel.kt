package hu.dortanix.androidpilot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.min

/**
 * Adatpanel: hajó- és távirányító-akku, távolság a bázistól és a céltól, sebesség; két-két
 * kártya egy sorban, a sebesség a harmadikban. Nem élő adatnál a kártyák "-"-t mutatnak.
 */
@Composable
fun DataPanel(link: BoatLink, kicsi: Boolean) {
    val live = rememberLive(link)
    val t = link.telemetry
    val egysoros = kicsi
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // A szövegarány a nagy tabletes elrendezéshez mérve: ott a panel ~470 × 340 dp; egysoros
        // kártyákkal (alacsony kijelző) ~150 dp magasság is elég.
        val tile = min(maxWidth / 470.dp, maxHeight / (if (egysoros) 150.dp else 340.dp))
        val gap = Arrangement.spacedBy(6.dp)
        Column(Modifier.fillMaxSize(), verticalArrangement = gap) {
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = gap) {
                with(BatteryTile(live, t, (t?.vbatCv ?: 0) / 100f, tile, egysoros)) { invoke() }
                with(RemoteBatteryTile(live, t, (t?.txVbatCv ?: 0) / 100f, tile, egysoros)) { invoke() }
            }
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = gap) {
                with(DistanceToBaseTile(live, t, tile, egysoros)) { invoke() }
                with(DistanceToTargetTile(live, t, tile, egysoros)) { invoke() }
            }
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = gap) {
                with(SpeedTile(live, t, tile, egysoros)) { invoke() }
            }
        }
    }
}
