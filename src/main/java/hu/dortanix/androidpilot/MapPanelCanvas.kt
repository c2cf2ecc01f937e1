/*
 * Draws one frame of the map panel onto a Compose DrawScope, back to front: water, distance rings
 * around the origin, a dashed line from the boat to the current target, the placed points, the
 * house at the origin, then the boat. Points arrive already projected as slot/screen/metric
 * triples, while the boat's metric position is projected here through proj. When no placed entry
 * matches cur, slot 0 stands for the origin.
 */
package hu.dortanix.androidpilot

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * A térkép-panel vászna: víz, távolság-gyűrűk az origó körül, célvonal, pontok, ház és hajó.
 */
internal class MapPanelCanvas(
    private val w: Float, private val h: Float, private val proj: MapGeometry.Projection,
    private val originS: MapGeometry.Screen, private val placed: List<Triple<Int, MapGeometry.Screen, MapGeometry.Metric>>,
    private val cur: Int, private val boatM: MapGeometry.Metric?, private val t: Protocol.Msg.Telemetry?,
    private val store: AppStore,
) : Function1<DrawScope, Unit> {
    override fun invoke(canvas: DrawScope) {
        drawWater(canvas, w, h)

        // Méteres távolság-gyűrűk a képernyő átlójáig, legfeljebb 40 darab
        val ringStep = niceStep(80f / proj.pxPerM)
        var ring = ringStep
        var safety = 0
        // Stops once a ring's radius reaches the screen diagonal, or after 40 rings, so a very
        // small step cannot draw without limit.
        while (proj.pxPerM * ring < kotlin.math.hypot(w, h) && safety < 40) {
            val rp = proj.pxPerM * ring
            canvas.drawCircle(Color(0x33FFFFFF), rp, Offset(originS.x, originS.y), style = Stroke(1.5f))
            drawText(canvas, "${ring.toInt()} m", originS.x + 4f, originS.y - rp - 4f, 21f, Color(0x77FFFFFF))
            ring += ringStep; safety++
        }

        // szaggatott vonal a hajótól az aktuális célig
        val target = placed.firstOrNull { it.first == cur }?.second ?: if (cur == 0) originS else null
        if (boatM != null && target != null) {
            val boatS = proj.toScreen(boatM)
            dashedLine(canvas, boatS.x, boatS.y, target.x, target.y, Accent.copy(alpha = 0.85f))
        }

        // pontok
        for ((slot, screen, _) in placed) drawSpot(canvas, screen.x, screen.y, slot, slot == cur, store.hasName(slot), store.nameOf(slot))

        // ház (origó)
        drawHouse(canvas, originS.x, originS.y, cur == 0)

        // hajó — csak ha van a pozíciója; a képen kívül a szélhez szorítva, kicsinyítve, távolsággal
        val b = boatM ?: return
        val boatS = proj.toScreen(b)
        // Same fallback as the target, but in metres: slot 0 maps to the origin at (0, 0).
        val curM = placed.firstOrNull { it.first == cur }?.third ?: if (cur == 0) MapGeometry.Metric(0.0, 0.0) else null
        // 0xFFFF is passed when there is no telemetry; a null heading leaves the boat at angle 0.
        val bh = MapGeometry.boatHeading(b, curM, t?.relBearingDeg ?: 0xFFFF)
        val boatAngle = if (bh != null) proj.screenAngle(bh).toFloat() else 0f
        // The boat counts as in view only if it lies at least 22 px inside every edge; otherwise
        // it is clamped to that margin and drawn at 0.75 scale.
        val pad = 22f; val inview = boatS.x in pad..(w - pad) && boatS.y in pad..(h - pad)
        if (inview) {
            drawBoatShape(canvas, boatS.x, boatS.y, boatAngle)
        } else {
            val cx = boatS.x.coerceIn(pad, w - pad); val cy = boatS.y.coerceIn(pad, h - pad)
            canvas.drawCircle(Color(0x33E8B93B), 20f, Offset(cx, cy))
            drawBoatShape(canvas, cx, cy, boatAngle, "", 0.75f)
            // a távolság a hajó méter-koordinátáiból, egyszerű pitagorasz
            val distM = kotlin.math.hypot(b.east, b.north).toInt()
            drawTextCentered(canvas, "hajó: $distM m", cx, cy + 24f, 19f, Color(0xFFE8B93B))
        }
    }
}
