package hu.dortanix.androidpilot

import java.util.Locale
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Szimulált hajó és pontok a demó módhoz. A hajó a Hazapont (origó) és az útvonal
 * pontjai között ingázik: pontnál 4 s, a Hazapontnál 2,5 s megállással. A telemetria
 * minden mezőjét ugyanebből a metrikus (kelet/észak, m) modellből számoljuk.
 * Az 50-es slot nem része az útvonalnak.
 */
class DemoSim(val baseLat: Double = 47.135821, val baseLon: Double = 19.287465) {

    // slot, kelet(m), észak(m); az 50-es slot nem része az útvonalnak.
    data class Spot(val slot: Int, val east: Double, val north: Double)
    val spots = listOf(
        Spot(1, -62.0, 118.0), Spot(2, 12.0, 186.0), Spot(3, 78.0, 141.0),
        Spot(4, -114.0, 208.0), Spot(5, 132.0, 262.0), Spot(6, -18.0, 305.0),
        Spot(50, 58.0, 92.0),
    )
    private val route = spots.filter { it.slot != 50 }

    /**
     * A degree of longitude shrinks with cos(latitude). At 47.14° this is about 0.681 × 111320 ≈
     * 75,800 m. A degree of latitude is taken as a constant 111320 m.
     */
    private val mPerDegLon = Math.cos(Math.toRadians(baseLat)) * MapGeometry.M_PER_DEG

    /**
     * Result is in 1e-7 degree units. For example, 100 m north adds 100 / 111320 ≈ 0.000898°,
     * which is about 8983 units.
     */
    fun latE7(north: Double) = ((baseLat + north / MapGeometry.M_PER_DEG) * 1e7).roundToInt()
    fun lonE7(east: Double) = ((baseLon + east / mPerDegLon) * 1e7).roundToInt()

    /** A pontok koordinátái a Hazaponttal (slot 0) együtt: slot → (latE7, lonE7). */
    fun points(): Map<Int, Pair<Int, Int>> {
        val m = LinkedHashMap<Int, Pair<Int, Int>>()
        m[0] = latE7(0.0) to lonE7(0.0)
        for (s in spots) m[s.slot] = latE7(s.north) to lonE7(s.east)
        return m
    }

    // ── Állapot ──
    var boatEast = 0.0
        private set
    var boatNorth = 0.0
        private set
    private var heading = 0.0        // deg
    private var speedMs = 0.0
    /** Az aktuális cél slotja (0 = Hazapont). */
    var slot = 0
        private set
    private var legIdx = 0           // route index kifelé
    private var outbound = true      // kifelé (pont) vagy vissza (Hazapont)
    private var waitMs = 0.0         // hátralévő megállás
    private var runMs = 0.0

    // Cél kiválasztása: 0 = vissza a Hazapontra; útvonalbeli pont = oda indulunk;
    // más slotot csak beállítunk, az útvonal nem változik.
    fun chooseSlot(s: Int) {
        // legIdx is left unchanged, so the next outbound leg resumes toward the same route point.
        if (s == 0) {
            // Hazapont: vissza a bázishoz.
            outbound = false; waitMs = 0.0; slot = 0; return
        }
        val idx = route.indexOfFirst { it.slot == s }
        if (idx >= 0) { legIdx = idx; outbound = true; waitMs = 0.0; slot = s; return }
        // A slot off the route (for example 50) only changes the reported target. Telemetry then
        // measures distance and bearing to it while the boat keeps flying its current leg.
        slot = s // más slot: az útvonal nem változik
    }

    // ── Léptetés: állandó sebességgel, enyhe irány-ingadozással, érkezéskor megállással ──
    fun step(dtMs: Double) {
        runMs += dtMs
        if (route.isEmpty()) return

        // A stopped tick is spent entirely on waiting. Time that runs past zero is not carried
        // into movement.
        if (waitMs > 0) { waitMs -= dtMs; speedMs = 0.0; return }

        // Kifelé a legIdx. pontra, visszafelé a Hazapontra (origó) tartunk.
        val tgt = if (outbound) route[legIdx].let { it.east to it.north }
        else 0.0 to 0.0  // visszafelé a bázis = origó (Hazapont)
        val de = tgt.first - boatEast
        val dn = tgt.second - boatNorth
        val d = hypot(de, dn)
        // A tick moves 1.45 m per second of dtMs. With ticks under about 1 s, a step is shorter
        // than this 1.5 m radius, so the boat cannot pass the target.
        if (d < 1.5) {
            // Elértük a célt.
            boatEast = tgt.first; boatNorth = tgt.second
            speedMs = 0.0
            if (outbound) {
                slot = route[legIdx].slot                         // pont elérve
                waitMs = 4000.0
                outbound = false                                // következő: haza
            } else {
                slot = 0                                         // Hazapont elérve
                waitMs = 2500.0                                  // rövid megállás
                outbound = true                                  // következő: a következő pont
                // Advances to the next route point, wrapping to the first after the last.
                legIdx = (legIdx + 1) % route.size
            }
            return
        }
        if (outbound && slot == 0) slot = route[legIdx].slot      // útközben is ez a cél (egy választott más slot megmarad)
        // Irány: a célirány körül enyhén ingadozik.
        val bearing = MapGeometry.wrap360(Math.toDegrees(atan2(de, dn)))
        // Heading swings ±7° around the true bearing, with a period of 2π·900 ms ≈ 5.65 s.
        heading = MapGeometry.wrap360(bearing + Math.sin(runMs / 900.0) * 7.0)
        // ~5,2 km/h (≈1,45 m/s) sebesség.
        speedMs = 1.45
        val stepM = speedMs * dtMs / 1000.0
        boatEast += de / d * stepM
        boatNorth += dn / d * stepM
    }

    /** Szimulált mélység (m) egy kelet/észak ponton, 0,45 és 7,5 m közé szorítva. */
    fun depthM(east: Double, north: Double): Double {
        val base = 3.15 + Math.sin(east / 46.0) * 1.7 + Math.cos(north / 61.0) * 1.05 +
            Math.sin((east * 1.7 + north) / 17.0) * 0.42
        return base.coerceIn(0.45, 7.5)
    }

    /**
     * Any slot not in spots falls back to the origin.
     */
    private fun targetOf(s: Int): Pair<Double, Double> = when {
        s == 0 -> 0.0 to 0.0 // origó = Hazapont (kelet/észak)
        else -> spots.firstOrNull { it.slot == s }?.let { it.east to it.north } ?: (0.0 to 0.0)
    }

    /** Pillanatnyi telemetria; a mélység a szimulált mezőből. */
    fun telemetry(): Protocol.Msg.Telemetry {
        val (tgtE, tgtN) = targetOf(slot)
        val de = tgtE - boatEast; val dn = tgtN - boatNorth
        val dist = hypot(de, dn)
        val moving = speedMs > 0.05
        // 65535 is reported as the relative bearing whenever the boat is not moving.
        val relBearing = if (!moving) 65535 else {
            val toTgt = MapGeometry.wrap360(Math.toDegrees(atan2(de, dn)))
            // The % 360 is needed because a value such as 359.6 rounds to 360.
            MapGeometry.wrap360(toTgt - heading).roundToInt() % 360
        }
        val depth = depthM(boatEast, boatNorth) + Math.sin(runMs / 37.0) * 0.035
        val lq = (92 + Math.sin(runMs / 2600.0) * 8).roundToInt().coerceIn(0, 100)
        // full demo battery cycle
        val cyc = (runMs / 1000.0 / 600.0) % 1.0
        val vbat = 12.4 - cyc * 1.25
        return Protocol.Msg.Telemetry(
            dist.roundToInt(),
            slot,
            relBearing,
            if (Math.sin(runMs / 8000.0) > 0.6) 11 else 9,
            (depth * 100).roundToInt(),
            (38 + Math.sin(runMs / 1500.0) * 6).roundToInt(),
            0,
            latE7(boatNorth), lonE7(boatEast),
            (speedMs * 36).roundToInt(),
            (vbat * 100).roundToInt(),
            lq,
            -42 - (100 - lq) / 3,
            782,
            if (moving) 1 else 0,
            hypot(boatEast, boatNorth).roundToInt(),
            2,
            3,
        )
    }

    // ── A teszt-pálya felmérése (CSV): oda-vissza haladó sorok 12 m sorközzel, enyhe
    //    hullámzással. Egyszer számoljuk ki, utána a gyorsítótárból adjuk vissza.
    private var surveyCache: String? = null
    fun surveyCsv(): String {
        // The output depends only on fixed parameters, so it is built once. surveySize still
        // re-encodes it on every call.
        surveyCache?.let { return it }
        val sb = StringBuilder(24_000)
        sb.append("lat,lon,melyseg\n")
        var row = 0
        var y = -30.0
        // Rows run every 12 m from -30 m to 342 m north, giving 32 rows. Each row has about 35
        // points, 1/34 of the 360 m span apart.
        while (y <= 350.0) {
            val dir = if (row % 2 == 0) 1 else -1
            var t = 0.0
            while (t <= 1.0) {
                val x = -180.0 + 360.0 * t
                // Odd rows are walked from east to west, so the track snakes back and forth.
                val e = if (dir > 0) x else -x
                val osc = kotlin.math.sin(e / 25.0) * 4.0
                val nn = y + osc
                val d = depthM(e, nn)
                sb.append(String.format(Locale.US,
                    "%.7f,%.7f,%.2f", baseLat + nn / MapGeometry.M_PER_DEG,
                    baseLon + e / mPerDegLon, d)).append('\n')
                t += 1.0 / 34
            }
            y += 12.0; row += 1
        }
        val s = sb.toString(); surveyCache = s; return s
    }
    fun surveySize(): Int = surveyCsv().toByteArray(Charsets.UTF_8).size

    companion object { const val SURVEY_NAME = "DEMO_meder.csv" }
}
