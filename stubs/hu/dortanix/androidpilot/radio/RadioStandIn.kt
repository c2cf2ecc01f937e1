package hu.dortanix.androidpilot.radio

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * STAND-IN for the RC radio: a transmitter running the bridge script androidpilot.lua with the
 * "Tablet mod" widget, plugged into the tablet by USB (CDC serial). The radio is a device and is
 * not rebuilt; this plain stand-in speaks the same text lines from its own state, so the app runs
 * under Robolectric. Its bytes travel through [RadioConnectionShadow].
 *
 * Whoever starts it hands it its points (slot -> latE7, lonE7) and a folder that stands for the
 * radio's /DORTANIX/MAPS. It answers every command the app sends, and sends telemetry a few
 * times a second of a boat that runs from home (slot 0) toward the selected point.
 */
class RadioStandIn(points: Map<Int, Pair<Int, Int>>, private val mapsDir: File) {

    private val slots = arrayOfNulls<Pair<Int, Int>>(51).also { a -> points.forEach { (s, c) -> a[s] = c } }
    /** Rises by one each time a point is saved on the radio. */
    var revision = 1; private set
    var selectedSlot = 0; private set
    /** false: the radio is plugged in but its widget does not run, so nothing answers. */
    @Volatile var answering = true
    /** Every command line the radio received, in order. */
    val received: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private val lock = Object()
    private val fromHost = StringBuilder()
    private val toHost = java.io.ByteArrayOutputStream()
    private var pending = ByteArray(0)

    // The boat, in metres east/north of home.
    private var east = 0.0
    private var north = 0.0
    private var moving = false
    private var lastStepMs = 0L
    private var lastTelemetryMs = 0L
    private var state = ""
    private val startMs = System.currentTimeMillis()

    /** A point saved on the radio (its own menu): the revision rises and the app hears of it at once. */
    fun savePoint(slot: Int, latE7: Int, lonE7: Int) = synchronized(lock) {
        slots[slot] = latE7 to lonE7
        revision++
        send("SAV,$slot,$latE7,$lonE7,$revision")
    }

    /** Bytes the tablet wrote to the bulk OUT endpoint. */
    fun fromTablet(bytes: ByteArray) = synchronized(lock) {
        fromHost.append(String(bytes, Charsets.US_ASCII))
        while (true) {
            val i = fromHost.indexOf("\n")
            if (i < 0) break
            val line = fromHost.substring(0, i).trim()
            fromHost.delete(0, i + 1)
            received += line
            if (answering && line.isNotEmpty()) answer(line)
        }
    }

    /** The tablet reads the bulk IN endpoint: whatever is queued, waiting up to [timeoutMs]. */
    fun toTablet(buf: ByteArray, offset: Int, len: Int, timeoutMs: Int): Int = synchronized(lock) {
        if (answering) tick(System.currentTimeMillis())
        if (pending.isEmpty()) { pending = toHost.toByteArray(); toHost.reset() }
        if (pending.isEmpty()) { lock.wait(timeoutMs.toLong().coerceAtLeast(1)); return 0 }
        val n = minOf(len, pending.size)
        System.arraycopy(pending, 0, buf, offset, n)
        pending = pending.copyOfRange(n, pending.size)
        n
    }

    private fun send(line: String) {
        toHost.write("$line\n".toByteArray(Charsets.US_ASCII))
        lock.notifyAll()
    }

    private fun answer(line: String) {
        val f = line.split(',')
        when (f[0]) {
            "PING" -> send("LNK,$LUA_VERSION")
            "VER" -> send("VER,$FW_VERSION")
            "SET" -> send("SET," + SETTINGS.joinToString(","))
            "PTS" -> {
                val start = f[1].toInt(); val count = f[2].toInt()
                val coords = (start until minOf(51, start + count)).joinToString("") { s ->
                    val c = slots[s] ?: (0 to 0); ",${c.first},${c.second}"
                }
                send("PTS,$start$coords")
                send("REV,$revision")
            }
            "SEL" -> f[1].toInt().takeIf { it in 0..50 }?.let { selectedSlot = it }
            "LS" -> {
                val files = mapsDir.listFiles { x -> x.isFile && x.name.endsWith(".csv", true) }?.sortedBy { it.name }.orEmpty()
                files.forEach { send("FIL,${it.length()},${it.name}") }
                send("FLE,${files.size}")
            }
            "RD" -> {
                val offset = f[1].toInt(); val len = f[2].toInt()
                val name = line.split(',', limit = 4)[3]
                val file = File(mapsDir, name)
                if (!file.isFile) return send("ERR,Nincs ilyen fajl: $name")
                val bytes = file.readBytes()
                if (offset >= bytes.size) return send("END")
                val part = bytes.copyOfRange(offset, minOf(bytes.size, offset + len))
                send("CHK,$offset,${part.size}," + part.joinToString("") { "%02X".format(it.toInt() and 0xFF) })
            }
            else -> send("ERR,Ismeretlen parancs: ${f[0]}")
        }
    }

    /** Moves the boat toward the selected point and sends telemetry every 250 ms. */
    private fun tick(now: Long) {
        if (lastStepMs == 0L) lastStepMs = now
        val dt = (now - lastStepMs) / 1000.0
        lastStepMs = now
        val (tE, tN) = metresOf(selectedSlot)
        val d = hypot(tE - east, tN - north)
        val step = SPEED_MS * dt
        moving = d > 1.0
        if (moving) {
            val k = minOf(1.0, step / d)
            east += (tE - east) * k; north += (tN - north) * k
        }
        val newState = if (moving) "Uton: ${selectedSlot}. hely" else "Celban all"
        if (newState != state) { state = newState; send("STA,$state") }
        if (now - lastTelemetryMs < 250) return
        lastTelemetryMs = now
        send("TEL," + telemetry(now, tE, tN).joinToString(","))
    }

    private fun telemetry(now: Long, tE: Double, tN: Double): List<Int> {
        val home = slots[0] ?: DEFAULT_HOME
        val lat = home.first / 1e7 + north / M_PER_DEG
        val lon = home.second / 1e7 + east / (M_PER_DEG * cos(Math.toRadians(home.first / 1e7)))
        val toTarget = hypot(tE - east, tN - north)
        val minutes = (now - startMs) / 60_000.0
        return listOf(
            toTarget.roundToInt(), selectedSlot,
            if (moving) 0 else 65535,                     // heading straight at the target
            10,                                           // satellites
            depthCm(east, north), 35, 0,                  // depth, board temperature, alarm
            (lat * 1e7).roundToInt(), (lon * 1e7).roundToInt(),
            if (moving) (SPEED_MS * 36).roundToInt() else 0,
            (1250 - minutes * 2).roundToInt(),            // boat battery, cV
            100, -40, 790,                                // link quality, RSSI, radio battery
            if (moving) 1 else 0,
            hypot(east, north).roundToInt(), 2, 3,        // distance to home, mode, GPS 3D fix
        )
    }

    private fun metresOf(slot: Int): Pair<Double, Double> {
        val home = slots[0] ?: return 0.0 to 0.0
        val p = slots[slot] ?: return east to north       // an empty slot: stay put
        val kLon = M_PER_DEG * cos(Math.toRadians(home.first / 1e7))
        return (p.second - home.second) / 1e7 * kLon to (p.first - home.first) / 1e7 * M_PER_DEG
    }

    private fun depthCm(e: Double, n: Double) = (260 + 120 * sin(e / 35.0) + 80 * cos(n / 50.0)).roundToInt()

    /** Plugs the radio into Robolectric's UsbManager, with the app's permission granted. */
    fun plugIn(ctx: Context): UsbDevice {
        val comm = UsbInterface(0, 0, "CDC ACM", UsbConstants.USB_CLASS_COMM, 2, 1)
        comm.setEndpoints(arrayOf(UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)))
        val data = UsbInterface(1, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
        data.setEndpoints(arrayOf(
            UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
        ))
        val config = UsbConfiguration(1, "CDC", 0x80, 250)
        config.setInterfaces(arrayOf(comm, data))
        val device = UsbDevice.Builder(DEVICE_NAME, VID, PID, 0xEF, 2, 1, "Stand-in", "RC radio",
            "1.0", arrayOf(config), "0001", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(p: String?) = "0001" })
        plugged = this
        shadowOf(ctx.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, true)
        return device
    }

    companion object {
        const val VID = 0x0483
        const val PID = 0x5740
        const val DEVICE_NAME = "/dev/bus/usb/001/002"
        const val LUA_VERSION = "1.4.0"
        const val FW_VERSION = "2,5,1"
        val SETTINGS = listOf(60, 3, 1, 0)
        private val DEFAULT_HOME = 470_000_000 to 190_000_000
        private const val SPEED_MS = 1.5
        private const val M_PER_DEG = 111_320.0
        /** The radio on the cable, whose bytes the connection shadow carries. */
        @Volatile var plugged: RadioStandIn? = null
    }
}
