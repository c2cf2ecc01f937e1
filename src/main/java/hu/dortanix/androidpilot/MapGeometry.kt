package hu.dortanix.androidpilot

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Geographic projection & approach-bearing math for the map views.
 *
 * Draws a mini local-ENU (east,north metres) map rotated so "up" is roughly the
 * approach bearing, framed to fill the screen with a margin. The approach bearing
 * ([fitHeading]) falls out of where the given headings actually point.
 */
object MapGeometry {

    const val M_PER_DEG = 111_320.0  // metres per degree of latitude

    /** Local ENU metres relative to an origin. */
    data class Metric(val east: Double, val north: Double)

    /** A screen pixel position. */
    data class Screen(val x: Float, val y: Float)

    /** A projection from world metres to screen pixels. */
    data class Projection(
        val upBearing: Double,        // deg: compass bearing drawn straight "up"
        val originAtBottom: Boolean,  // true when the origin sits near the bottom
        val pxPerM: Float,            // ONE scale, both axes
        val originX: Float,           // pixel of world metre (0,0) — horizontally centred
        val originY: Float,           // pixel row it sits on: near the bottom, or mid-screen
    ) {
        fun toScreen(m: Metric): Screen {
            val a = Math.toRadians(upBearing)
            // Rotating by upBearing puts that compass bearing straight up. With upBearing 90, a
            // point 10 m east gives rx 0 and ry 10, directly above the origin.
            val rx = m.east * cos(a) - m.north * sin(a)   // rotate forward (heading-up)
            val ry = m.east * sin(a) + m.north * cos(a)
            return Screen(
                (originX + pxPerM * rx).toFloat(),
                (originY - pxPerM * ry).toFloat(),          // up-metres = toward the top (smaller y)
            )
        }

        /** Screen angle (deg, clockwise from "up") of a compass [bearingDeg]. */
        fun screenAngle(bearingDeg: Double): Double = wrap360(bearingDeg - upBearing)
    }

    /**
     * Kotlin's % keeps the dividend's sign, so -30 % 360 is -30, which becomes 330.
     */
    fun wrap360(d: Double): Double { var v = d % 360.0; if (v < 0.0) v += 360.0; return v }

    /** Local ENU metres of a fix relative to an origin. */
    fun metricOf(latE7: Int, lonE7: Int, originLat: Double, originLon: Double): Metric {
        val lat = latE7 / 1e7; val lon = lonE7 / 1e7
        // A degree of longitude shrinks with cos(latitude). At 47° it is about 111320 × 0.682 ≈
        // 75,920 m. This flat approximation holds only near the origin.
        val kLon = M_PER_DEG * cos(Math.toRadians(originLat))
        return Metric(east = (lon - originLon) * kLon, north = (lat - originLat) * M_PER_DEG)
    }

    /** Compass bearing (deg) of a metric offset, measured from the origin. */
    fun bearingOf(m: Metric): Double = wrap360(Math.toDegrees(atan2(m.east, m.north)))

    /**
     * The "up" bearing that best centres the given headings.
     *
     * Returns `(upBearing, span)`:
     * - `span` = the angular width of the smallest arc holding all headings (360° minus the
     *   largest gap between adjacent headings); SMALL when they cluster in a narrow arc.
     * - `upBearing` = the circular mean of the headings, or the middle of that arc when the
     *   headings cancel each other out.
     */
    fun fitHeading(bearings: List<Double>): Pair<Double, Double> {
        if (bearings.isEmpty()) return 0.0 to 0.0
        if (bearings.size == 1) return wrap360(bearings[0]) to 0.0
        val b = bearings.map { wrap360(it) }.sorted()
        var gapStart = 0; var bestGap = -1.0
        for (i in b.indices) {
            val start = b[i]
            // The last gap wraps past 360 to the first heading. For [10, 350] the gaps are 340 and
            // 20, so the arc starts at 350 with a span of 20, and the mean is 0.
            val end = if (i == b.size - 1) b[0] + 360.0 else b[i + 1]
            val gap = end - start
            // A strict > keeps the first of equal gaps. For [0, 180] that sets arcStart to 180,
            // and the cancelling fallback gives up = 270.
            if (gap > bestGap) { bestGap = gap; gapStart = i }
        }
        val arcStart = b[(gapStart + 1) % b.size]
        val span = 360.0 - bestGap
        var sx = 0.0; var sy = 0.0
        for (h in b) { val r = Math.toRadians(h); sx += sin(r); sy += cos(r) }
        // Headings that cancel out have no mean direction; use the middle of their arc instead.
        val up = if (sqrt(sx * sx + sy * sy) < 1e-6) wrap360(arcStart + span / 2.0) else wrap360(Math.toDegrees(atan2(sx, sy)))
        return up to span
    }

    /**
     * Build the projection that frames the content. "Up" comes from [fitHeading]; the origin goes
     * near the bottom when there are no headings or they cluster ([fitHeading] span ≤ 175°),
     * otherwise the frame is centred. Scale fills the screen asymmetrically — mostly up, a small
     * strip below the origin.
     */
    fun project(
        items: List<Metric>,
        headingFrom: List<Metric>,   // approach directions
        w: Float,
        h: Float,
        marginPx: Float = 34f,
        zoom: Float = 1f,
        defaultSpanM: Double = 60.0,
        // If set, use ONE fixed-radius scale (px per metre) and don't shrink to the content.
        fixedRadiusM: Double? = null,
    ): Projection {
        // A zero offset has no direction, and atan2(0, 0) would silently read as north, so it is
        // dropped.
        val bearings = headingFrom.filterNot { it.east == 0.0 && it.north == 0.0 }.map { bearingOf(it) }
        val (upBearing, span) = fitHeading(bearings)
        // Origin at the bottom unless the headings spread too widely; then centre.
        val originAtBottom = bearings.isEmpty() || span <= 175.0
        val originX = w / 2f

        // Fixed-radius mode: a constant scale, independent of the content extent.
        if (fixedRadiusM != null && fixedRadiusM > 1.0) {
            // The floor of 10 px keeps the scale positive when margins exceed the screen.
            val availUp = (if (originAtBottom) (h - 2 * marginPx) else (h / 2f - marginPx)).toDouble().coerceAtLeast(10.0)
            val originY = if (originAtBottom) h - marginPx else h / 2f
            return Projection(upBearing, originAtBottom, (availUp / fixedRadiusM * zoom).toFloat(), originX, originY)
        }

        // Measure the content half-extents along rotated "up" and "right".
        val a = Math.toRadians(upBearing)
        // Extents start at 1 m so the scale divisions never hit zero, and content at the origin
        // cannot zoom without bound.
        var maxRight = 1.0; var maxUp = 1.0; var maxDown = 1.0
        for (m in items) {
            val right = m.east * cos(a) - m.north * sin(a)
            val up = m.east * sin(a) + m.north * cos(a)
            maxRight = max(maxRight, abs(right))
            if (up >= 0) maxUp = max(maxUp, up) else maxDown = max(maxDown, -up)
        }
        // With no items the frame shows defaultSpanM across: 60 m gives 30 m up and 30 m to each
        // side.
        if (items.isEmpty()) { maxUp = defaultSpanM / 2; maxRight = defaultSpanM / 2 }

        val availRight = (w / 2f - marginPx).toDouble().coerceAtLeast(10.0)
        val availUp = (if (originAtBottom) (h - 2 * marginPx) else (h / 2f - marginPx)).toDouble().coerceAtLeast(10.0)
        // With the origin at the bottom, only the margin strip lies below it.
        val availDown = (if (originAtBottom) marginPx else (h / 2f - marginPx)).toDouble().coerceAtLeast(10.0)
        // One scale for both axes so the shapes keep their real proportions — fit the tighter axis.
        var s = min(availRight / maxRight, availUp / maxUp)
        // Only shrink further if content reaches below the origin.
        if (maxDown > 1.0) s = min(s, availDown / maxDown)

        // Origin sits horizontally centred; its row = near the bottom or vertically centred.
        val originY = if (originAtBottom) h - marginPx else h / 2f
        return Projection(upBearing, originAtBottom, (s * zoom).toFloat(), originX, originY)
    }

    /**
     * The boat's course: the heading at which [relBearingDeg] points at the target — or null
     * when there is no target, the relative bearing is out of range, or the boat is on the target.
     */
    fun boatHeading(boat: Metric, target: Metric?, relBearingDeg: Int): Double? {
        val t = target ?: return null
        if (relBearingDeg !in 0..359) return null
        val toTarget = Metric(east = t.east - boat.east, north = t.north - boat.north)
        // Within 0.3 m on both axes the bearing to the target swings wildly, so no course is
        // given.
        if (abs(toTarget.east) < 0.3 && abs(toTarget.north) < 0.3) return null
        // For a target due east (90°) and a relative bearing of 30, the course is 60°.
        return wrap360(bearingOf(toTarget) - relBearingDeg)
    }
}
