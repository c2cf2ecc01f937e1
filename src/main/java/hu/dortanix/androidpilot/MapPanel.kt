package hu.dortanix.androidpilot

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Térkép: a pontok méterben a Hazapont (slot 0) körül, a hajó a telemetria helyéből, a keret a
 * pontok irányához igazítva (MapGeometry.project); a rajz a MapPanelCanvas. Hazapont nélkül
 * csak a víz és a "Nincs bázispont" felirat látszik.
 */
@Composable
fun MapPanel(link: BoatLink) {
    val points = link.points
    val home = points[0]
    // Nem élő adatnál a hajó (és az iránya) nem látszik: a helye elavult lehet.
    val live = rememberLive(link)
    val t = link.telemetry?.takeIf { live }
    val cur = link.selectedSlot
    val store = link.store
    Box(Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)).background(Panel)) {
        if (home == null) {
            Canvas(Modifier.fillMaxSize()) { drawWater(this, size.width, size.height) }
            Text("Nincs bázispont", Modifier.align(Alignment.Center), color = TextLo, fontSize = 16.sp)
        } else {
            val oLat = home.first / 1e7; val oLon = home.second / 1e7
            // A Hazapont maga az origó (a ház), a többi pont slot szerint rendezve.
            val metrics = points.filterKeys { it != 0 }.toSortedMap()
                .map { (slot, c) -> slot to MapGeometry.metricOf(c.first, c.second, oLat, oLon) }
            val boatM = t?.takeIf { it.latE7 != 0 || it.lonE7 != 0 }
                ?.let { MapGeometry.metricOf(it.latE7, it.lonE7, oLat, oLon) }
            Canvas(Modifier.fillMaxSize()) {
                val w = size.width; val h = size.height
                val ms = metrics.map { it.second }
                val proj = MapGeometry.project(ms, ms, w, h)
                val originS = proj.toScreen(MapGeometry.Metric(0.0, 0.0))
                val placed = metrics.map { (slot, m) -> Triple(slot, proj.toScreen(m), m) }
                MapPanelCanvas(w, h, proj, originS, placed, cur, boatM, t, store)(this)
            }
        }
    }
}
