package hu.dortanix.androidpilot.radio

import android.Manifest
import android.location.Location
import android.location.LocationManager
import hu.dortanix.androidpilot.MainActivity
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.math.roundToInt

/**
 * The start: runs the app under Robolectric as Android would on a tablet, with the radio's
 * stand-in on the USB cable. It does the host's part only: plugs the radio in, grants location
 * and gives the tablet a GPS fix (at the radio's home point), starts MainActivity, lets it run,
 * then prints the screen's texts and writes target/androidpilot.png. Run only when named:
 *
 *   mvn -B test -Dtest=RunApp [-Dradio.dir=stubs/radio-sd] [-Drun.seconds=15]
 *
 * radio.dir holds points.csv (slot,lat,lon) and DORTANIX/MAPS/ (the radio's survey files).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class RunApp {
    @After fun tearDown() { Screen.stopWatching(); RadioStandIn.plugged = null }

    @Test fun run() {
        val dir = File(System.getProperty("radio.dir", "stubs/radio-sd"))
        val points = readPoints(File(dir, "points.csv"))
        val app = RuntimeEnvironment.getApplication()
        RadioStandIn(points, File(dir, "DORTANIX/MAPS")).plugIn(app)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        points[0]?.let { (lat, lon) ->
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat / 1e7; longitude = lon / 1e7; time = System.currentTimeMillis()
            })
        }

        Screen.watch()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        Screen.run(System.getProperty("run.seconds", "15").toLong() * 1000)
        println("---- the screen ----")
        Screen.texts().forEach(::println)
        val png = File("target/androidpilot.png")
        Screen.shot(png)
        println("---- screenshot: ${png.path} ----")
        activity.pause().stop().destroy()
    }

    private fun readPoints(f: File): Map<Int, Pair<Int, Int>> = f.readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .associate { line ->
            val (slot, lat, lon) = line.split(',').map { it.trim() }
            slot.toInt() to ((lat.toDouble() * 1e7).roundToInt() to (lon.toDouble() * 1e7).roundToInt())
        }
}
