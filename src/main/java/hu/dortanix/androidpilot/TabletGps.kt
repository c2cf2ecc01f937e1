/*
 * Tracks the device's own location through LocationManager and exposes latitude, longitude and a
 * validity flag as Compose state, so readers update on each fix. start does nothing without fine
 * or coarse location permission, or while running is set. Otherwise it registers this object on
 * the main looper for whichever of the GPS and network providers are enabled, and seeds the values
 * from their last known fixes. stop unregisters it and clears running, so start can register
 * again.
 */
package hu.dortanix.androidpilot

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat

// ───────────────────────── Tablet helyzete ──────────────
class TabletGps(private val ctx: Context) : LocationListener {
    /**
     * Setters are private, so values change only in onLocationChanged; lat and lon read 0.0 until
     * valid turns true.
     */
    var lat by mutableStateOf(0.0); private set
    var lon by mutableStateOf(0.0); private set
    var valid by mutableStateOf(false); private set

    private var lm: LocationManager? = null
    private var running = false

    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission")
    fun start() {
        if (running || !hasPermission()) return
        val m = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        lm = m
        try {
            for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                if (m.isProviderEnabled(p)) {
                    // Asks for updates no more often than every 1000 ms or every 1 m of movement.
                    m.requestLocationUpdates(p, 1000L, 1f, this, Looper.getMainLooper())
                    // GPS is seeded first, so a network last fix, when present, overwrites it.
                    m.getLastKnownLocation(p)?.let { onLocationChanged(it) }
                }
            }
            running = true
        } catch (_: SecurityException) {}
    }

    fun stop() {
        try { lm?.removeUpdates(this) } catch (_: SecurityException) {}
        running = false
    }

    override fun onLocationChanged(loc: Location) {
        lat = loc.latitude; lon = loc.longitude; valid = true
    }
    @Deprecated("regi API")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
}
