/*
 * Runs the app's single screen, kept on with the system bars hidden, and shows the App content
 * built from one BoatLink and one TabletGps. onCreate creates both objects, then starts the GPS
 * directly if permission is already held, or asks for location permission first and starts it from
 * the result callback. onDestroy stops the GPS and disconnects the link.
 */
package hu.dortanix.androidpilot

import android.Manifest
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Launches fullscreen (no status bar, no gesture bar), keeps the screen on, and hides
 * the system bars again whenever the window regains focus.
 */
class MainActivity : ComponentActivity() {

    private lateinit var gps: TabletGps
    private lateinit var link: BoatLink

    /**
     * The launcher is registered as a field initializer, before the activity starts. Its callback
     * calls gps.start() without reading the permission results, so it depends on onCreate
     * assigning gps before launch.
     */
    private val askLocation = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { gps.start() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        enableEdgeToEdge()
        hideSystemBars()

        link = BoatLink(this)
        gps = TabletGps(this)
        if (gps.hasPermission()) gps.start() else askLocation.launch(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        )
        setContent { App(link, gps) }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) WindowCompat.getInsetsController(window, window.decorView).hide(WindowInsetsCompat.Type.systemBars())
    }

    private fun hideSystemBars() {
        val c = WindowCompat.getInsetsController(window, window.decorView)
        // Bars hidden this way reappear briefly on an edge swipe and then hide again.
        c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        c.hide(WindowInsetsCompat.Type.systemBars())
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both fields are lateinit and are only assigned in onCreate.
        gps.stop(); link.disconnect()
    }
}
