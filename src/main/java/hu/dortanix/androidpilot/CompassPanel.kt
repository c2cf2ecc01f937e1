/*
 * Draws the target-bearing panel. CompassPanel turns telemetry into an optional bearing and a
 * distance string, both gated on rememberLive. It also derives one size factor k that scales all
 * text and padding. drawDial receives only the bearing and draws the dial and boat in whatever
 * height the title and readouts leave; a null bearing leaves the arrow out.
 */
package hu.dortanix.androidpilot

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Iránytű: merre van a cél a hajó orrához képest (relBearingDeg, az órajárás szerint, a hajó
 * orra a számlap tetején) és milyen messze (tavolsagM). Ismeretlen iránynál (65535) vagy nem
 * élő adatnál nincs nyíl, a szöveg "-".
 */
@Composable
fun CompassPanel(link: BoatLink) {
    val live = rememberLive(link)
    val t = link.telemetry
    // Non-live data and any value outside 0..359, such as 360, become null.
    val rel = t?.relBearingDeg?.takeIf { live && it in 0..359 }
    // Missing telemetry or distance counts as -1, so only a non-negative distance is shown; 0
    // prints "0 m".
    val dist = if (live && (t?.tavolsagM ?: -1) >= 0) "${t?.tavolsagM} m" else "-"
    BoxWithConstraints(Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)).background(Panel)) {
        // A nagy tabletes elrendezés ~345 × 450 dp-s paneljéhez mérve.
        val k = min(maxWidth / 345.dp, maxHeight / 450.dp)
        // k scales every size: a 172.5 × 450 dp panel gives k = min(0.5, 1) = 0.5, so the title is
        // 6 sp.
        Column(Modifier.fillMaxSize().padding((10 * k).dp)) {
            Text("IRÁNY A CÉLHOZ", color = TextLo, fontSize = (12 * k).sp, lineHeight = (15 * k).sp, maxLines = 1)
            Canvas(Modifier.fillMaxWidth().weight(1f).padding(vertical = (6 * k).dp)) { drawDial(this, rel) }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                Readout("IRÁNY", rel?.let { "$it°" } ?: "-", k)
                Readout("TÁVOLSÁG", dist, k)
            }
        }
    }
}

@Composable
private fun Readout(label: String, value: String, k: Float) {
    val big: TextUnit = (28 * k).sp
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = TextLo, fontSize = (11 * k).sp, lineHeight = (14 * k).sp, maxLines = 1)
        Text(value, color = TextHi, fontSize = big, lineHeight = big * 1.2f, fontWeight = FontWeight.Bold, maxLines = 1, softWrap = false)
    }
}

/** Számlap a hajóval középen (orr felfelé), 30°-os osztással; a nyíl a cél felé mutat. */
private fun drawDial(canvas: DrawScope, rel: Int?) {
    val w = canvas.size.width; val h = canvas.size.height
    val c = Offset(w / 2f, h / 2f)
    // The radius keeps a 4 px inset from the smaller side; a canvas under 8 px on either side
    // gives r ≤ 0 and nothing is drawn.
    val r = min(w, h) / 2f - 4f
    if (r <= 0f) return
    canvas.drawCircle(Bg, r, c)
    canvas.drawCircle(TextLo.copy(alpha = 0.5f), r, c, style = Stroke(r * 0.02f))
    for (deg in 0 until 360 step 30) {
        val a = Math.toRadians(deg.toDouble())
        val major = deg % 90 == 0
        val inner = r * (if (major) 0.84f else 0.9f)
        // Angles run clockwise from the top, so x uses sin and y uses -cos because screen y grows
        // downward: 90° gives (1, 0), pointing right.
        val sx = sin(a).toFloat(); val cy = -cos(a).toFloat()
        canvas.drawLine(
            if (major) TextHi.copy(alpha = 0.8f) else TextLo.copy(alpha = 0.6f),
            Offset(c.x + sx * inner, c.y + cy * inner), Offset(c.x + sx * r * 0.97f, c.y + cy * r * 0.97f),
            strokeWidth = r * (if (major) 0.025f else 0.015f),
        )
    }
    // Az orr jele a számlap tetején.
    val tip = Path().apply {
        moveTo(c.x, c.y - r * 0.8f)
        lineTo(c.x - r * 0.05f, c.y - r * 0.7f)
        lineTo(c.x + r * 0.05f, c.y - r * 0.7f)
        close()
    }
    canvas.drawPath(tip, TextHi.copy(alpha = 0.8f))
    // The hull spans -22..16 units, so scale r/110 puts the bow 0.2r above the centre; at r = 220
    // the boat is drawn at twice its base size.
    drawBoatShape(canvas, c.x, c.y, 0f, "", r / 110f)

    val deg = rel ?: return
    val a = Math.toRadians(deg.toDouble())
    val dx = sin(a).toFloat(); val dy = -cos(a).toFloat()
    // The shaft starts at 0.32r, clear of the bow at 0.2r, and ends at 0.82r, where the head's
    // base sits.
    val from = Offset(c.x + dx * r * 0.32f, c.y + dy * r * 0.32f)
    val end = Offset(c.x + dx * r * 0.82f, c.y + dy * r * 0.82f)
    canvas.drawLine(Accent, from, end, strokeWidth = r * 0.05f, cap = StrokeCap.Round)
    // Nyílhegy: a csúcs a végponton túl, a talp a vonalra merőlegesen.
    val head = Path().apply {
        moveTo(c.x + dx * r * 0.95f, c.y + dy * r * 0.95f)
        // (-dy, dx) is the shaft's unit normal: for 0°, dx = 0 and dy = -1, so the base corners
        // lie at end.x ± 0.09r and the tip sits 0.95r above the centre.
        lineTo(end.x - dy * r * 0.09f, end.y + dx * r * 0.09f)
        lineTo(end.x + dy * r * 0.09f, end.y - dx * r * 0.09f)
        close()
    }
    canvas.drawPath(head, Accent)
    canvas.drawPath(head, Color.White.copy(alpha = 0.6f), style = Stroke(r * 0.012f))
}
