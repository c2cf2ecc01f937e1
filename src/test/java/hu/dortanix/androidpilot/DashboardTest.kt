/*
 * Drives MainActivity's dashboard under Robolectric on a landscape tablet screen and checks the
 * Compose texts it shows for the telemetry RadioStandIn sends over USB. Most tests start the
 * activity, wait with Screen.runUntil for a value to appear, then read Screen.texts. The tests
 * cover keep-screen-on and the tablet GPS, dashed tiles while no telemetry is live, the switch
 * between demo and live data, the sonar view, and battery colours judged per cell.
 */
package hu.dortanix.androidpilot

import android.view.WindowManager
import hu.dortanix.androidpilot.radio.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The dashboard's jobs through MainActivity, with the radio's stand-in on the cable. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class DashboardTest : AppFixture() {

    /**
     * Reads MainActivity's private gps field by reflection on each access, so the assertions see
     * the TabletGps that the running activity holds.
     */
    private val gps get() = MainActivity::class.java.getDeclaredField("gps").apply { isAccessible = true }.get(activity) as TabletGps

    @Test fun startsFullscreenWithGpsAndShowsTheRadiosTelemetry() {
        gpsFix(46.91, 17.89)
        start()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(gps.valid)
        assertEquals(46.91, gps.lat, 1e-9)
        connected()
        // RadioStandIn sends 1250 cV for the boat battery near its start and 790 cV for the
        // radio's, which appear as 12.5 V and 7.9 V; waiting for the first shows that telemetry
        // has arrived.
        assertTrue(Screen.runUntil(3_000) { Screen.has("12.5 V") })
        for (text in listOf("Hid rendben", "FW: V2.5.1", "Lua: 1.4.0", "Friss adat", "7.9 V", "0.0 m/s", "Hazapont", "Celban all"))
            assertTrue(text, Screen.has(text))
        assertTrue(Screen.texts().any { it.matches(Regex("\\d+\\.\\d m")) })     // the sonar's depth
        assertTrue(Screen.texts().any { it.endsWith(" minta") })                 // the depth map's samples
    }

    /**
     * Each tile's value is the text right after its label, so dashed means that text is exactly
     * "-"; the no-data notice must show exactly when the tiles are dashed.
     */
    private fun assertTilesDashed(dashed: Boolean) {
        val texts = Screen.texts()
        for (label in listOf("HAJÓ AKKUMULÁTOR", "TÁVIRÁNYÍTÓ AKKU", "TÁVOLSÁG A BÁZISTÓL", "TÁVOLSÁG A CÉLTÓL", "SEBESSÉG"))
            assertEquals(label, dashed, texts[texts.indexOf(label) + 1] == "-")
        assertEquals(dashed, Screen.has("Nincs adat"))
    }

    @Test fun tilesShowADashWhileNoTelemetryIsLive() {
        start(plug = false)
        Screen.run(500)
        assertTilesDashed(true)
        radio.plugIn(app)
        connected()
        assertTrue(Screen.runUntil(3_000) { Screen.has("12.5 V") })
        assertTilesDashed(false)
        // The radio stays plugged in but stops ticking and answering, so the last telemetry goes
        // stale and the tiles must fall back to dashes.
        radio.answering = false
        assertTrue(Screen.runUntil(5_000) { !Screen.has("12.5 V") })
        assertTilesDashed(true)
    }

    @Test fun demoModeShowsTheSimulatedBoatAndBackToLive() {
        start()
        connected()
        Screen.tap("DEMO")
        assertTrue(link.demo)
        Screen.run(2_000)
        assertTrue(Screen.has("12.4 V") && Screen.has("1.4 m/s"))
        assertTrue((link.telemetry?.bazisTavM ?: 0) >= 2)
        assertEquals(DemoSim().points(), link.points)
        tap("Meder 3D")
        assertTrue(Screen.has(DemoSim.SURVEY_NAME))
        tap("Bezár")
        Screen.tap("ÉLŐ")
        assertFalse(link.demo)
        Screen.run(500)
        // 0.0 m/s because RadioStandIn's boat starts at slot 0, which is also its selected target,
        // so it does not move.
        assertTrue(Screen.has("12.5 V") && Screen.has("0.0 m/s"))
        assertEquals(AppFixture.POINTS, link.points)
    }

    @Test fun sonarFullScreenOpensAndCloses() {
        start()
        connected()
        val closes = Screen.texts().count { it == "Bezár" }
        tap("SZONÁR")
        assertEquals(closes + 1, Screen.texts().count { it == "Bezár" })
        tap("Bezár")
        assertEquals(closes, Screen.texts().count { it == "Bezár" })
    }

    /**
     * Per cell: 12.4/3 = 4.13 is green; 11.0/3 = 3.67, 10.6/3 = 3.53 and 7.1/2 = 3.55 are yellow;
     * 10.3/3 = 3.43 and 6.8/2 = 3.4 are neither.
     */
    @Test fun batteryColourIsJudgedPerCell() {
        // 3 cells (boat) and 2 cells (radio): >= 3.7 V per cell green, >= 3.5 V yellow, else red.
        assertEquals(listOf(Ok, Warn, Warn), listOf(12.4f, 11.0f, 10.6f).map(::battColor))
        assertEquals(listOf(Ok, Warn), listOf(7.9f, 7.1f).map(::battColor))
        assertTrue(listOf(10.3f, 6.8f).map(::battColor).none { it == Ok || it == Warn })
    }
}
