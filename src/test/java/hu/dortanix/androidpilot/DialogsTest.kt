/*
 * Exercises MainActivity's dialogs by tapping their Compose texts through Screen, then checks what
 * they show and the state they leave in the link, the store and RadioStandIn. The device picker is
 * checked for its status lines, for disconnecting and reconnecting, and for forgetting the
 * remembered modem. The target dialog is checked for naming a slot, making it the target, and
 * restoring the slot's default name after a restart. The map tests list the radio's CSV files,
 * start and cancel a download, and open a finished file in a WebView whose bridge and page
 * callbacks the test drives by hand through Robolectric's WebView shadow.
 */
package hu.dortanix.androidpilot

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import hu.dortanix.androidpilot.radio.RadioStandIn
import hu.dortanix.androidpilot.radio.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The dialogs' jobs through MainActivity, with the radio's stand-in on the cable. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class DialogsTest : AppFixture() {

    @Test fun devicePickerConnectsForgetsAndDisconnects() {
        gpsFix(46.9104, 17.8902)
        start()
        connected()
        tap("Eszköz")
        // VID=1155 and PID=22336 are RadioStandIn's 0x0483 and 0x5740 in decimal, the settings
        // line joins its SETTINGS list, and the GPS line shows the fix from gpsFix to six
        // decimals.
        for (text in listOf("RC radio  VID=1155 PID=22336", "jelölt", "Állapot: Hid rendben", "Firmware: V2.5.1   Lua híd: 1.4.0",
                "Beállítások: 60, 3, 1, 0", "Tablet GPS: 46.910400, 17.890200", "AndroidPilot ${AppVersion.NAME}"))
            assertTrue(text, Screen.has(text))
        // Screen.tap runs no looper, so link.connected can be read right after the click; after
        // reconnecting, the status line has to wait for the radio's answers.
        Screen.tap("Lecsatlakozás")
        assertFalse(link.connected)
        assertEquals("Lecsatlakozva", link.statusText)
        Screen.tap("Csatlakozás")
        assertTrue(link.connected)
        assertTrue(Screen.runUntil(3_000) { Screen.has("Állapot: Hid rendben") })
        tap("Modem elfelejtése")
        assertEquals(-1, AppStore(app).lastVid)
        tap("Bezár")
        assertFalse(Screen.has("jelölt"))
    }

    @Test fun namesAPointMakesItTheTargetAndKeepsTheName() {
        start()
        connected()
        tap("CÉLPONT")
        // The dialog opens on slot 0, the radio's selected slot at start.
        assertTrue(Screen.has("Kiválasztott pont (0): Hazapont"))
        tap("3")
        type("Csuka")
        tap("Mentés")
        assertEquals("Csuka", link.store.nameOf(3))
        tap("Legyen ez a cél")
        // The choice goes to the radio as SEL, and the test waits until link.selectedSlot follows
        // it.
        assertTrue(Screen.runUntil(3_000) { link.selectedSlot == 3 })
        tap("Bezár")
        assertTrue(Screen.has("#3") && Screen.has("Csuka"))
        // After a new activity, the dashboard must again show slot 3 under its saved name.
        restart()
        connected()
        assertTrue(Screen.runUntil(3_000) { Screen.has("#3") && Screen.has("Csuka") })
        tap("CÉLPONT")
        tap("Alapértelmezett")
        assertEquals("3. hely", link.store.nameOf(3))
    }

    /**
     * A 3000-row survey is long enough that a short run after opening catches the download in
     * progress; its length is the byte total shown in the progress line.
     */
    private val survey = "lat,lon,melyseg\n" + (0 until 3000).joinToString("") { "46.91${it % 97},17.89${it % 89},${it % 7}.5\n" }

    @Test fun downloadsAMapFileWithProgressAndCancels() {
        start(maps = mapOf("a_nagy.csv" to survey, "b.csv" to "lat,lon,melyseg\n"))
        connected()
        tap("Meder 3D")
        assertTrue(Screen.has("a_nagy.csv") && Screen.has("b.csv"))
        tap("Megnyit", 100)
        assertTrue(Screen.has("Betöltés: a_nagy.csv"))
        assertTrue(Screen.texts().any { it.endsWith(" / ${survey.length} byte") })
        tap("Mégsem")
        // Cancelling clears the loading name at once; the run afterwards lets any chunk still in
        // flight arrive, and none of them may become mapCsv.
        assertEquals("", link.mapLoadingName)
        Screen.run(500)
        assertNull(link.mapCsv)
        assertTrue(Screen.has("a_nagy.csv"))
    }

    @Test fun opensThe3dViewOfTheDownloadedFileWithThePoints() {
        start(maps = mapOf("to.csv" to survey))
        connected()
        tap("Meder 3D")
        tap("Megnyit")
        // The WebView appears only once the whole file has arrived, which is why the wait is long.
        assertTrue(Screen.runUntil(10_000) { findWebView() != null })
        val view = findWebView()!!
        val web = shadowOf(view)
        assertEquals("file:///android_asset/meder3d.html", web.lastLoadedUrl)
        val bridge = web.getJavascriptInterface("DortaNixBridge") as DortaNixBridge
        // The page's CSV is the downloaded file followed by the spot section that
        // BoatLink.spotSection builds from the points and the store's names.
        assertEquals(survey + BoatLink.spotSection(survey, AppFixture.POINTS, link.store), bridge.csv())
        assertTrue(bridge.csv().contains("#ETETOHELYEK\nlat,lon,nev,szam\n46.9104000,17.8902000,Hazapont,0\n"))
        // Robolectric's WebView loads no page, so onPageFinished is called by hand; only after it
        // does the app evaluate its loader call.
        web.webViewClient.onPageFinished(view, web.lastLoadedUrl)     // the engine has loaded the page
        assertTrue(web.lastEvaluatedJavascript.startsWith("window.dortanixLoadFromBridge(\"to.csv\")"))
        // A JSON string result is taken as the page's error text and shown quoted in the failure
        // notice; the JSON object with ok true that follows clears the notice.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("\"Nem talalhato lat/lon/melyseg oszlop\"")
        Screen.run(100)
        assertTrue(Screen.has("A fájl betöltése nem sikerült: \"Nem talalhato lat/lon/melyseg oszlop\""))
        web.lastEvaluatedJavascriptCallback.onReceiveValue("{\"ok\":true,\"points\":3000}")
        Screen.run(100)
        assertFalse(Screen.texts().any { it.startsWith("A fájl betöltése") })
        // Closing through the bridge removes the WebView and drops the downloaded CSV.
        bridge.close()
        Screen.run(300)
        assertNull(findWebView())
        assertNull(link.mapCsv)
    }

    @Test fun mapFilesTellOfAnEmptyFolderAndOfARadioThatDoesNotAnswer() {
        start()
        connected()
        tap("Meder 3D")
        assertTrue(Screen.has("A /DORTANIX/MAPS mappaban nincs .csv fajl (vagy nem letezik a mappa)."))
        tap("Bezár")
        // With answering off, the listing request gets no reply, so the app shows its reading
        // notice and later reports that the radio did not answer.
        radio.answering = false
        tap("Meder 3D")
        assertTrue(Screen.has("Mappa olvasása..."))
        assertTrue(Screen.runUntil(9_000) { Screen.texts().any { it.startsWith("A radio nem valaszolt a fajllistara.") } })
    }

    private fun findWebView(): WebView? {
        // Searches the view tree depth first from the decor view and returns the first WebView it
        // finds, or null when none is attached.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)
    }
}
