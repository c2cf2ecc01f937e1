package hu.dortanix.androidpilot

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.min

/** A térkép legalább ekkora (m) területet mutat, hogy az első néhány cella ne töltse ki a panelt. */
private const val MIN_VIEW_M = 20.0

/**
 * Mélységtérkép: a szonár mérései hely szerint cellákba gyűjtve (DepthMap), a mért tartományra
 * színezve (piros = sekély, sötétkék = mély), észak felfelé; a hajó utolsó helye jelölve.
 * Demó és élő mód váltásakor törlődik, mert a két forrás helyei messze esnek egymástól.
 */
@Composable
fun DepthMapPanel(link: BoatLink) {
    // A DepthMap nem megfigyelhető: minden változás után újra beírjuk (neverEqualPolicy), így a
    // szövegek és a rajz frissülnek.
    val mapState = remember { mutableStateOf(DepthMap(), neverEqualPolicy()) }
    LaunchedEffect(link.demo) {
        mapState.value.clear()
        mapState.value = mapState.value
    }
    val t = link.telemetry
    LaunchedEffect(t) {
        if (t != null && link.live && mapState.value.add(t.latE7, t.lonE7, t.depthCm)) mapState.value = mapState.value
    }
    val map = mapState.value

    BoxWithConstraints(Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)).background(Panel)) {
        // A nagy tabletes elrendezés ~530 dp széles paneljéhez mérve; a magasságnál 160 dp is elég
        // (alacsony kijelzőn az alsó sor aránytalanul kisebb, a felirat mégse törpüljön el).
        val k = min(maxWidth / 530.dp, maxHeight / 160.dp)
        val small = (11 * k).sp
        Column(Modifier.fillMaxSize().padding((10 * k).dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("MÉLYSÉGTÉRKÉP", color = TextLo, fontSize = (12 * k).sp, lineHeight = (15 * k).sp, maxLines = 1)
                Spacer(Modifier.weight(1f))
                if (map.samples > 0) {
                    Text(
                        "%.1f – %.1f m".format(map.minCm / 100f, map.maxCm / 100f), color = TextHi,
                        fontSize = (13 * k).sp, lineHeight = (16 * k).sp, fontWeight = FontWeight.Bold, maxLines = 1,
                    )
                    Spacer(Modifier.width((10 * k).dp))
                }
                Text("${map.samples} minta", color = TextLo, fontSize = small, lineHeight = small * 1.2f, maxLines = 1)
            }
            Spacer(Modifier.height((4 * k).dp))
            Box(Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape((6 * k).dp)).background(Bg)) {
                Canvas(Modifier.fillMaxSize()) { drawDepthMap(this, mapState.value) }
                if (map.samples == 0) {
                    Text("Nincs mélységadat", Modifier.align(Alignment.Center), color = TextLo, fontSize = (13 * k).sp, maxLines = 1)
                }
            }
        }
    }
}

/** A cellák a befoglaló téglalapra (bounds) egyenletesen méretezve, középre; rajta a hajó utolsó helye. */
private fun drawDepthMap(canvas: DrawScope, map: DepthMap) {
    val b = map.bounds() ?: return
    val w = canvas.size.width; val h = canvas.size.height
    val pad = 12f
    val spanE = max(b[1] - b[0], MIN_VIEW_M)
    val spanN = max(b[3] - b[2], MIN_VIEW_M)
    val s = min((w - 2 * pad) / spanE, (h - 2 * pad) / spanN)
    if (s <= 0.0) return
    val eMid = (b[0] + b[1]) / 2; val nMid = (b[2] + b[3]) / 2
    fun x(e: Double) = (w / 2 + (e - eMid) * s).toFloat()
    fun y(n: Double) = (h / 2 - (n - nMid) * s).toFloat()
    // Egy hajszálnyi ráhagyás, hogy a szomszédos cellák közt ne maradjon rés.
    val cellPx = (map.cellM * s).toFloat() + 0.6f
    for (c in map.cells) {
        canvas.drawRect(
            Color(DepthMap.colorFor(c.depthCm, map.minCm, map.maxCm)),
            Offset(x(c.gx * map.cellM), y((c.gy + 1) * map.cellM)),
            Size(cellPx, cellPx),
        )
    }
    if (map.hasLast) {
        val p = Offset(x(map.lastEast), y(map.lastNorth))
        canvas.drawCircle(Warn, 6f, p)
        canvas.drawCircle(Color.White, 9f, p, style = Stroke(2.5f))
    }
}
