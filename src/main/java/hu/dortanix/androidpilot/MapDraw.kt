package hu.dortanix.androidpilot

import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/* ======================== Térkép-rajzolók (a MapPanelCanvas és a panelek hívják) ======================== */

/** Víz: sötétkék, lefelé mélyülő színátmenet a teljes w × h területen. */
fun drawWater(canvas: DrawScope, w: Float, h: Float) {
    canvas.drawRect(
        Brush.verticalGradient(listOf(Color(0xFF123349), Color(0xFF0A1F2E)), startY = 0f, endY = h),
        size = Size(w, h),
    )
}

/**
 * A legkisebb "kerek" lépés (1, 2 vagy 5 × 10^n), amely legalább [x]. Például 0.3 → 0.5,
 * 1.2 → 2, 7 → 10, 80 → 100. A kis tűrés miatt a float-ként pontatlan 0.1 is 0.1 marad.
 */
fun niceStep(x: Float): Float {
    val v = x.toDouble()
    val base = 10.0.pow(floor(log10(v)))
    val f = v / base
    val eps = 1e-6
    val m = when {
        f <= 1.0 + eps -> 1.0
        f <= 2.0 + eps -> 2.0
        f <= 5.0 + eps -> 5.0
        else -> 10.0
    }
    return (m * base).toFloat()
}

/** Szöveg balra igazítva; y az alapvonal, size pixelben. */
fun drawText(canvas: DrawScope, text: String, x: Float, y: Float, size: Float, color: Color) {
    paintText(canvas, text, x, y, size, color, Paint.Align.LEFT)
}

/** Szöveg x körül középre igazítva; y az alapvonal, size pixelben. */
fun drawTextCentered(canvas: DrawScope, text: String, x: Float, y: Float, size: Float, color: Color) {
    paintText(canvas, text, x, y, size, color, Paint.Align.CENTER)
}

private fun paintText(canvas: DrawScope, text: String, x: Float, y: Float, size: Float, color: Color, align: Paint.Align) {
    canvas.drawIntoCanvas { c ->
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size
            this.color = color.toArgb()
            textAlign = align
            // A halvány árnyék a vízen és a mélységszíneken is olvashatóvá teszi a feliratot.
            setShadowLayer(2.5f, 0f, 1f, 0xCC000000.toInt())
        }
        c.nativeCanvas.drawText(text, x, y, p)
    }
}

/** Szaggatott vonal (x1, y1) és (x2, y2) között. */
fun dashedLine(canvas: DrawScope, x1: Float, y1: Float, x2: Float, y2: Float, color: Color) {
    canvas.drawLine(
        color, Offset(x1, y1), Offset(x2, y2), strokeWidth = 3f, cap = StrokeCap.Round,
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(14f, 10f), 0f),
    )
}

/**
 * Egy pont: kör a slot számával, alatta a neve (18 karakter fölött rövidítve). A kiválasztott pont nagyobb, Accent színű és
 * udvara van; az egyéni név világos, az alapnév halvány.
 */
fun drawSpot(canvas: DrawScope, x: Float, y: Float, slot: Int, selected: Boolean, hasName: Boolean, name: String) {
    val c = Offset(x, y)
    val r = if (selected) 17f else 14f
    if (selected) canvas.drawCircle(Accent.copy(alpha = 0.3f), r + 8f, c)
    canvas.drawCircle(if (selected) Accent else Color(0xFF2A3B4E), r, c)
    canvas.drawCircle(Color.White.copy(alpha = 0.85f), r, c, style = Stroke(2f))
    // A szám alapvonala a méret kb. 0,35-szörösével a középpont alatt: így függőlegesen középre esik.
    drawTextCentered(canvas, slot.toString(), x, y + 16f * 0.35f, 16f, Color.White)
    // A hosszú egyéni név rövidítve, hogy ne lógjon át a szomszédos pontokon és a panel szélén.
    val label = if (name.length > 18) name.take(17).trimEnd() + "…" else name
    drawTextCentered(canvas, label, x, y + r + 20f, 18f, if (hasName) TextHi else TextLo)
}

/** A Hazapont háza (x, y) közepén; kiválasztva Accent színű, udvarral, különben zöld. */
fun drawHouse(canvas: DrawScope, x: Float, y: Float, selected: Boolean) {
    if (selected) canvas.drawCircle(Accent.copy(alpha = 0.3f), 27f, Offset(x, y))
    val p = Path().apply {
        moveTo(x, y - 19f)          // tető csúcsa
        lineTo(x + 17f, y - 4f)
        lineTo(x + 12f, y - 4f)
        lineTo(x + 12f, y + 14f)
        lineTo(x - 12f, y + 14f)
        lineTo(x - 12f, y - 4f)
        lineTo(x - 17f, y - 4f)
        close()
    }
    canvas.drawPath(p, if (selected) Accent else Ok)
    canvas.drawPath(p, Color.White, style = Stroke(2f))
    // ajtó
    canvas.drawRect(Bg, Offset(x - 4f, y + 3f), Size(8f, 11f))
}

/**
 * A hajó körvonala (x, y) közepén, az orra [angle] fokkal az órajárás szerint elforgatva a
 * képernyő "fel" irányától; [scale] nagyít, a [label] (ha nem üres) a hajó alá kerül.
 */
fun drawBoatShape(canvas: DrawScope, x: Float, y: Float, angle: Float, label: String = "", scale: Float = 1f) {
    canvas.withTransform({
        translate(x, y)
        rotate(angle, Offset.Zero)
        scale(scale, scale, Offset.Zero)
    }) {
        // Orr fent (-22), tat lent (+16).
        val hull = Path().apply {
            moveTo(0f, -22f)
            cubicTo(9f, -13f, 11f, 2f, 10f, 16f)
            lineTo(-10f, 16f)
            cubicTo(-11f, 2f, -9f, -13f, 0f, -22f)
            close()
        }
        drawPath(hull, Warn)
        drawPath(hull, Color.White, style = Stroke(2f))
        // etetőtartály
        drawRect(Bg.copy(alpha = 0.55f), Offset(-5f, -6f), Size(10f, 14f))
    }
    if (label.isNotEmpty()) drawTextCentered(canvas, label, x, y + 22f * scale + 18f, 17f, Warn)
}
