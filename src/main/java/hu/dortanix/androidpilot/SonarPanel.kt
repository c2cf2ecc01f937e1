package hu.dortanix.androidpilot

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/** Ennyi legutóbbi mélységmérést rajzol a szonár (a legújabb a jobb szélen). */
private const val SONAR_SAMPLES = 300

/**
 * Szonár-panel: a mélység (depthCm / 100, pl. "3.2 m"; nem élő adatnál "-") és a legutóbbi
 * mérések fenékprofilja. Koppintásra a teljes képernyős nézet nyílik (onFull).
 */
@Composable
fun SonarPanel(link: BoatLink, onFull: () -> Unit) {
    val history = rememberDepthHistory(link)
    val depth = depthText(link, rememberLive(link))
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(10.dp))
            .background(Panel)
            .clickable(onClick = onFull)
    ) {
        // A nagy tabletes elrendezés ~725 dp széles paneljéhez mérve; a magasságnál 160 dp is elég
        // (alacsony kijelzőn az alsó sor aránytalanul kisebb, a felirat mégse törpüljön el).
        val k = min(maxWidth / 725.dp, maxHeight / 160.dp)
        val big = (26 * k).sp
        Column(Modifier.fillMaxSize().padding((10 * k).dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("SZONÁR", color = TextLo, fontSize = (12 * k).sp, lineHeight = (15 * k).sp, maxLines = 1)
                Spacer(Modifier.weight(1f))
                Text(depth, color = TextHi, fontSize = big, lineHeight = big * 1.2f, fontWeight = FontWeight.Bold, maxLines = 1)
            }
            Spacer(Modifier.height((4 * k).dp))
            Canvas(Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape((6 * k).dp))) {
                drawSonar(this, history, (12 * k).sp.toPx())
            }
        }
    }
}

/**
 * Teljes képernyős szonár (Bg háttér): ugyanaz a rajz nagyban, a "Bezár" gomb az onClose-t hívja.
 * A profil a megnyitástól gyűlik.
 */
@Composable
fun SonarFullScreen(link: BoatLink, onClose: () -> Unit) {
    val history = rememberDepthHistory(link)
    val depth = depthText(link, rememberLive(link))
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Bg)
            // Az alatta maradó műszerfal ne kapja meg a koppintásokat.
            .pointerInput(Unit) {}
    ) {
        val k = min(maxWidth / 1280.dp, maxHeight / 800.dp)
        val big = (44 * k).sp
        Column(Modifier.fillMaxSize().padding((12 * k).dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("SZONÁR", color = TextLo, fontSize = (18 * k).sp, lineHeight = (22 * k).sp, maxLines = 1)
                Spacer(Modifier.width((16 * k).dp))
                Text(depth, color = TextHi, fontSize = big, lineHeight = big * 1.2f, fontWeight = FontWeight.Bold, maxLines = 1)
                Spacer(Modifier.weight(1f))
                Button(onClick = onClose) { Text("Bezár") }
            }
            Spacer(Modifier.height((8 * k).dp))
            Canvas(Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape((10 * k).dp))) {
                drawSonar(this, history, (16 * k).sp.toPx())
            }
        }
    }
}

private fun depthText(link: BoatLink, live: Boolean): String {
    val t = link.telemetry
    return if (live && t != null) "%.1f m".format(t.depthCm / 100f) else "-"
}

/** A legutóbbi mélységek (cm); minden új, élő telemetriánál egy újat fűz a végére. */
@Composable
private fun rememberDepthHistory(link: BoatLink): List<Int> {
    val history = remember { mutableStateListOf<Int>() }
    val t = link.telemetry
    LaunchedEffect(t) {
        if (t != null && link.live && t.depthCm > 0) {
            history.add(t.depthCm)
            if (history.size > SONAR_SAMPLES) history.removeRange(0, history.size - SONAR_SAMPLES)
        }
    }
    return history
}

/**
 * A szonárkép: víz, méteres mélységvonalak felirattal, és a fenékprofil (a legújabb mérés a
 * jobb szélen). A lap alja a legnagyobb mért mélység ~1,2-szerese, legalább 2 m.
 */
private fun drawSonar(canvas: DrawScope, history: List<Int>, textPx: Float) {
    val w = canvas.size.width; val h = canvas.size.height
    canvas.drawRect(Brush.verticalGradient(listOf(Color(0xFF103A57), Color(0xFF06131E)), startY = 0f, endY = h))
    val maxCm = history.maxOrNull() ?: 0
    val bottomM = max(2.0, ceil(maxCm * 1.2 / 100.0)).toFloat()
    val step = niceStep(bottomM / 5f)
    var d = step
    while (d < bottomM - step * 0.25f) {
        val y = h * d / bottomM
        canvas.drawLine(Color(0x22FFFFFF), Offset(0f, y), Offset(w, y), strokeWidth = 1f)
        val txt = if (d % 1f == 0f) "${d.toInt()} m" else "%.1f m".format(d)
        drawText(canvas, txt, 6f, y - 4f, textPx, Color(0x99FFFFFF))
        d += step
    }
    if (history.size < 2) return
    val dx = w / (SONAR_SAMPLES - 1)
    val n = history.size
    fun x(i: Int) = w - (n - 1 - i) * dx
    fun y(cm: Int) = h * (cm / 100f) / bottomM
    val line = Path()
    val ground = Path()
    line.moveTo(x(0), y(history[0]))
    ground.moveTo(x(0), h)
    for (i in 0 until n) {
        if (i > 0) line.lineTo(x(i), y(history[i]))
        ground.lineTo(x(i), y(history[i]))
    }
    ground.lineTo(x(n - 1), h)
    ground.close()
    canvas.drawPath(ground, Brush.verticalGradient(listOf(Color(0xFF9C7A45), Color(0xFF4A3620)), startY = 0f, endY = h))
    canvas.drawPath(line, Color(0xFFF2C98A), style = Stroke(3f))
}
