package hu.dortanix.androidpilot

import hu.dortanix.androidpilot.radio.RadioStandIn
import hu.dortanix.androidpilot.radio.Screen
import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import org.junit.After
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity as Android does, with the radio's stand-in on the USB cable. */
abstract class AppFixture {
    @get:Rule val tmp = TemporaryFolder()
    lateinit var radio: RadioStandIn
    private var controller: ActivityController<MainActivity>? = null
    val app get() = RuntimeEnvironment.getApplication()
    val activity: MainActivity get() = controller!!.get()
    val link: BoatLink
        get() = MainActivity::class.java.getDeclaredField("link").apply { isAccessible = true }.get(activity) as BoatLink

    /** Grants location and gives the tablet a GPS fix, as the host does. */
    fun gpsFix(lat: Double, lon: Double) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; time = System.currentTimeMillis()
        })
    }

    /** Types into the screen's text field. */
    fun type(text: String) = Screen.nodes().first { SemanticsActions.SetText in it.config }
        .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))

    /** Taps [text] and lets the app answer for [ms]. */
    fun tap(text: String, ms: Long = 300) { Screen.tap(text); Screen.run(ms) }

    /** Plugs the radio in with [points] and the survey [maps] (name to text), and starts the app. */
    fun start(points: Map<Int, Pair<Int, Int>> = POINTS, maps: Map<String, String> = emptyMap(), plug: Boolean = true) {
        val dir = tmp.newFolder("MAPS")
        maps.forEach { (name, text) -> dir.resolve(name).writeText(text) }
        radio = RadioStandIn(points, dir)
        if (plug) radio.plugIn(app)
        launch()
    }

    private fun launch() {
        Screen.watch()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Runs until the radio's bridge answered and the replies to the first sweep's 11 requests are in. */
    fun connected() = check(Screen.runUntil(15_000) { link.statusText == "Hid rendben" && link.pointFrames >= 11 }) {
        "not connected: ${link.statusText}"
    }

    fun restart() {
        controller?.pause()?.stop()?.destroy()
        launch()
    }

    @After fun stop() {
        controller?.pause()?.stop()?.destroy()
        Screen.stopWatching()
        RadioStandIn.plugged = null
    }

    companion object {
        val POINTS = mapOf(
            0 to (469_104_000 to 178_902_000), 1 to (469_112_500 to 178_893_000),
            3 to (469_111_000 to 178_916_000), 50 to (469_108_000 to 178_911_000),
        )
    }
}
