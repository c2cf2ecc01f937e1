package hu.dortanix.androidpilot

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Mélységtérkép: a szonár mérései metrikus rácsba osztva, cellánként átlagolva.
 * Szín: a mért tartomány színskálára vetítve — piros = sekélyebb → sötétkék = mélyebb.
 */
class DepthMap(val cellM: Double = 2.0, val maxCells: Int = 30_000) {

    /**
     * An empty cell reads as 0. Cells created by add always have n ≥ 1.
     */
    class Cell(val gx: Int, val gy: Int) { var sumCm = 0.0; var n = 0; val depthCm: Int get() = if (n == 0) 0 else (sumCm / n).roundToInt() }

    private val grid = LinkedHashMap<Long, Cell>()
    /** Horgony = az első mért pont pozíciója (metrikus saját koordinátarendszer). */
    var originLat = 0.0; private set
    var originLon = 0.0; private set
    var hasOrigin = false; private set
    var minCm = 0; private set
    var maxCm = 0; private set
    var samples = 0; private set
    /** Az utolsó felvett minta metrikus helye (kelet/észak, m). */
    var lastEast = 0.0; private set
    var lastNorth = 0.0; private set
    var hasLast = false; private set

    val cells: Collection<Cell> get() = grid.values
    val cellCount get() = grid.size

    /** Hozzáad egy szonármintát; visszaadja, hogy felvettük-e (false: érvénytelen minta vagy betelt a cellakeret). */
    fun add(latE7: Int, lonE7: Int, depthCm: Int): Boolean {
        if (depthCm <= 0 || depthCm > 2000) return false // 0 cm érvénytelen, 20 m fölött nem vesszük fel
        // The pair (0, 0) is treated as no position.
        if (latE7 == 0 && lonE7 == 0) return false
        val lat = latE7 / 1e7; val lon = lonE7 / 1e7
        if (abs(lat) > 90 || abs(lon) > 180) return false
        // The first accepted sample fixes the origin until clear(), so all cells share one metric
        // frame.
        if (!hasOrigin) { originLat = lat; originLon = lon; hasOrigin = true }
        val m = MapGeometry.metricOf(latE7, lonE7, originLat, originLon)
        lastEast = m.east; lastNorth = m.north; hasLast = true
        val gx = floor(m.east / cellM).toInt(); val gy = floor(m.north / cellM).toInt()
        // gx goes in the high 32 bits and gy in the low 32. The mask stops a negative gy from
        // sign-extending over gx. For example, gx = 1 and gy = -1 give 0x00000001_FFFFFFFF.
        val key = (gx.toLong() shl 32) or (gy.toLong() and 0xffffffffL)
        // Once maxCells is reached, samples landing in existing cells are still averaged in; only
        // new cells are refused.
        val cell = grid[key] ?: run { if (grid.size >= maxCells) return false; Cell(gx, gy).also { grid[key] = it } }
        cell.sumCm += depthCm; cell.n += 1; samples += 1
        val dc = cell.depthCm
        // The range here only ever widens. If a cell's average moves inward, the range stays too
        // wide until recomputeRange runs every 256 samples.
        if (grid.size == 1 && cell.n == 1) { minCm = dc; maxCm = dc }
        else { if (dc < minCm) minCm = dc; if (dc > maxCm) maxCm = dc }
        if (samples % 256 == 0) recomputeRange()
        return true
    }

    private fun recomputeRange() {
        var mn = Int.MAX_VALUE; var mx = Int.MIN_VALUE
        for (c in grid.values) { val d = c.depthCm; if (d < mn) mn = d; if (d > mx) mx = d }
        if (mn == Int.MAX_VALUE) { minCm = 0; maxCm = 0 } else { minCm = mn; maxCm = mx }
    }

    fun clear() { grid.clear(); hasOrigin = false; hasLast = false; samples = 0; minCm = 0; maxCm = 0 }

    fun centerOf(c: Cell): Pair<Double, Double> = (c.gx + 0.5) * cellM to (c.gy + 0.5) * cellM

    /** Befoglaló téglalap (metrikus): (eMin,eMax,nMin,nMax); üres rácsnál null. */
    fun bounds(): DoubleArray? {
        if (grid.isEmpty()) return null
        var eMin = Double.MAX_VALUE; var eMax = -Double.MAX_VALUE
        var nMin = Double.MAX_VALUE; var nMax = -Double.MAX_VALUE
        for (c in grid.values) {
            val e0 = c.gx * cellM; val e1 = e0 + cellM
            val n0 = c.gy * cellM; val n1 = n0 + cellM
            if (e0 < eMin) eMin = e0; if (e1 > eMax) eMax = e1
            if (n0 < nMin) nMin = n0; if (n1 > nMax) nMax = n1
        }
        return doubleArrayOf(eMin, eMax, nMin, nMax)
    }

    /** Metrikus koordináta egy tetszőleges lat/lon-ra (nem csak rácsra esőre). */
    fun metricOf(latE7: Int, lonE7: Int): MapGeometry.Metric? {
        if (!hasOrigin) return null
        return MapGeometry.metricOf(latE7, lonE7, originLat, originLon)
    }

    companion object {
        // Színskála: piros (sekély) → narancs → sárga → zöld → türkiz → kék → sötétkék (mély).
        private val STOPS = intArrayOf(
            0xFFD7263D.toInt(), 0xFFF46036.toInt(), 0xFFF2C14E.toInt(), 0xFF57A773.toInt(),
            0xFF1B9AAA.toInt(), 0xFF1F6FB2.toInt(), 0xFF10346B.toInt(),
        )
        /** Minimum mélység-sáv (cm) a színezéshez. Ha a mért tartomány ennél szűkebb, a
         *  skálát a megjelenítésnél ennyire szélesítjük, hogy ne legyen minden egyszínű;
         *  a tárolt min/max változatlan. */
        const val MIN_SPAN_CM = 50
        /** t∈[0,1] → sekélyebb(0, piros) … mélyebb(1, sötétkék). */
        fun rampColor(t: Double): Int {
            val x = t.coerceIn(0.0, 1.0) * (STOPS.size - 1)
            // Clamping i to size - 2 makes t = 1 give i = 5 and f = 1, which yields the last stop
            // instead of indexing past the array.
            val i = floor(x).toInt().coerceIn(0, STOPS.size - 2)
            val f = x - i
            return lerpArgb(STOPS[i], STOPS[i + 1], f)
        }
        /** Mélységtartomány → szín (minimum-sávra szélesítve). */
        fun colorFor(depthCm: Int, minCm: Int, maxCm: Int): Int {
            var lo = minCm; var hi = maxCm
            // The span is widened to at least 50 cm around the midpoint, which also keeps the
            // divisor non-zero. For example, a 300..320 range becomes 285..335.
            if (hi - lo < MIN_SPAN_CM) { val mid = (lo + hi) / 2; lo = mid - MIN_SPAN_CM / 2; hi = mid + MIN_SPAN_CM / 2 }
            return rampColor((depthCm - lo).toDouble() / (hi - lo))
        }
        fun lerpArgb(a: Int, b: Int, f: Double): Int {
            val t = f.coerceIn(0.0, 1.0)
            fun ch(sh: Int) = ((a shr sh) and 0xFF).let { ca ->
                val cb = (b shr sh) and 0xFF; (ca + (cb - ca) * t).roundToInt().coerceIn(0, 255) }
            // The output alpha is always opaque; the alpha bytes of a and b are ignored.
            return (0xFF shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
        }
    }
}
