package hu.dortanix.androidpilot

import hu.dortanix.androidpilot.radio.RadioStandIn
import hu.dortanix.androidpilot.radio.Screen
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

    /** Plugs the radio in with [points] and the survey [maps] (name to text), and starts the app. */
    fun start(points: Map<Int, Pair<Int, Int>> = POINTS, maps: Map<String, String> = emptyMap(), plug: Boolean = true) {
        val dir = tmp.newFolder("MAPS")
        maps.forEach { (name, text) -> dir.resolve(name).writeText(text) }
        radio = RadioStandIn(points, dir)
        if (plug) radio.plugIn(app)
        Screen.watch()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Runs until the radio's bridge answered and the first sweep of the points is over. */
    fun connected() = check(Screen.runUntil(15_000) { link.statusText == "Hid rendben" && link.pointSweeps > 0 }) {
        "not connected: ${link.statusText}"
    }

    fun restart() {
        controller?.pause()?.stop()?.destroy()
        Screen.watch()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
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
