package hu.dortanix.androidpilot

import android.content.Context
import android.content.SharedPreferences
import android.hardware.usb.UsbDevice
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Kis tároló a SharedPreferences-ben: a pontok egyéni nevei és az utoljára
 * használt USB-eszköz azonosítója (VID/PID).
 */
class AppStore(ctx: Context) {

    private val prefs: SharedPreferences = ctx.getSharedPreferences("dortanix", Context.MODE_PRIVATE)

    /** A pontok egyéni nevei (megfigyelhető állapot a felületnek). */
    val names: SnapshotStateMap<Int, String> = mutableStateMapOf()

    init {
        // Induláskor betöltjük a mentett pontneveket a SharedPreferences-ből.
        for (s in 0..50) prefs.getString(keyName(s), null)?.takeIf { it.isNotBlank() }?.let {
            names[s] = it
        }
    }

    /** Az egyéni név, ha van, különben az alapértelmezett. */
    fun nameOf(slot: Int): String = names[slot] ?: defaultName(slot)

    fun hasName(slot: Int): Boolean = names.containsKey(slot)

    /** Beállít egy egyéni nevet; üres (vagy csak szóköz) név esetén visszaáll az alapértelmezettre. */
    fun setName(slot: Int, name: String) {
        val n = name.trim()
        // A name that trims to nothing deletes the stored entry rather than saving an empty
        // string, so hasName then returns false.
        if (n.isEmpty()) return clearName(slot)
        names[slot] = n
        prefs.edit().putString(keyName(slot), n).apply()
    }

    /** Visszaállítás alapértelmezettre (az egyéni név törlése). */
    fun clearName(slot: Int) {
        names.remove(slot)
        prefs.edit().remove(keyName(slot)).apply()
    }

    private fun keyName(slot: Int) = "pontnev_$slot"

    var lastVid: Int
        get() = prefs.getInt("usb_vid", -1)
        private set(v) {
            prefs.edit().putInt("usb_vid", v).apply()
        }

    var lastPid: Int
        get() = prefs.getInt("usb_pid", -1)
        private set(v) {
            prefs.edit().putInt("usb_pid", v).apply()
        }

    /** Megjegyzi a kiválasztott USB-eszköz VID/PID-ját. */
    fun remember(d: UsbDevice) {
        // Both ids are written in one edit, so they are applied together.
        prefs.edit().putInt("usb_vid", d.vendorId).putInt("usb_pid", d.productId).apply()
    }

    /** "Modem elfelejtése": PID/VID törlése — a következő csatlakozáskor újra kell választani. */
    fun forgetDevice() {
        prefs.edit().remove("usb_vid").remove("usb_pid").apply()
    }

    /** A megjegyzett eszköz megkeresése a látható USB-eszközök közt VID/PID alapján. */
    fun findRemembered(devices: List<UsbDevice>): UsbDevice? {
        val v = lastVid; val p = lastPid
        // A value of -1 is the getter default, returned when nothing is stored or after
        // forgetDevice. So a negative id means no remembered device.
        if (v < 0 || p < 0) return null
        return devices.firstOrNull { it.vendorId == v && it.productId == p }
    }

    companion object {
        /** A slotok alapnevei: 0 = Hazapont, 50 = Kerülőpont, a többi "<slot>. hely". */
        fun defaultName(slot: Int): String = when (slot) {
            0 -> "Hazapont"
            50 -> "Kerulopont"
            else -> "$slot. hely"
        }
    }
}
