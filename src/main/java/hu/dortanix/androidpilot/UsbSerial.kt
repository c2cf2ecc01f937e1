/*
 * Talks to USB serial devices through Android's UsbManager without extra libraries. It finds
 * devices whose single interface has both a bulk IN and a bulk OUT endpoint, and prints their
 * descriptors for diagnosis. Permission must be granted (requestPermission) before open, which
 * claims the interface and sets the CDC line. Only after that do write and read move bytes. The
 * connection, interface, endpoints and device are filled by open and cleared by close, isOpen
 * gates every transfer, and lastError keeps the last failure message.
 */
package hu.dortanix.androidpilot

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build

/**
 * Minimális natív USB-soros olvasó CDC-ACM (és általános bulk) eszközökhöz.
 * Dependency nélkül, Android UsbManager-en át; a leírók kiírásával diagnosztizálunk.
 */
class UsbSerial(private val ctx: Context) {

    private val usb = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * Volatile so that a change made by open or close on one thread is seen by read or write
     * running on another.
     */
    @Volatile
    var isOpen: Boolean = false
        private set
    /**
     * Cleared only at the start of open, so a successful write leaves an earlier message in place.
     */
    var lastError: String = ""
        private set

    private var conn: UsbDeviceConnection? = null
    private var dataIface: UsbInterface? = null
    private var epIn: UsbEndpoint? = null
    private var epOut: UsbEndpoint? = null
    private var device: UsbDevice? = null
    /**
     * Used as the interface index of both CDC control requests; neither open nor close resets it,
     * so it keeps its value from an earlier open.
     */
    private var ctrlIfaceId = 0

    fun devices(): List<UsbDevice> = usb.deviceList.values.toList()

    /** Legalább egy bulk IN+OUT végponttal rendelkező eszközök. */
    fun candidates(): List<UsbDevice> = devices().filter { hasBulkPair(it) }

    /**
     * Looks only at class codes, not endpoints: true if the device class, or any interface's
     * class, is COMM or CDC data.
     */
    fun looksLikeSerial(d: UsbDevice): Boolean {
        if (d.deviceClass == UsbConstants.USB_CLASS_COMM) return true
        for (i in 0 until d.interfaceCount) {
            val c = d.getInterface(i).interfaceClass
            if (c == UsbConstants.USB_CLASS_COMM || c == UsbConstants.USB_CLASS_CDC_DATA) return true
        }
        return false
    }

    /**
     * Both directions must sit on the same interface; a device with bulk IN only on if0 and bulk
     * OUT only on if1 gives false.
     */
    private fun hasBulkPair(d: UsbDevice): Boolean {
        for (i in 0 until d.interfaceCount) {
            val itf = d.getInterface(i)
            var ni = false; var no = false
            for (e in 0 until itf.endpointCount) {
                val ep = itf.getEndpoint(e)
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    // Any direction other than IN is counted as OUT.
                    if (ep.direction == UsbConstants.USB_DIR_IN) ni = true else no = true
                }
            }
            if (ni && no) return true
        }
        return false
    }

    /** Leíró az olvasható, mit tud az eszköz (interfészek, végpontok). */
    fun describe(d: UsbDevice): String {
        val sb = StringBuilder()
        sb.append(d.productName ?: "(nevtelen)")
        sb.append("  VID=").append(d.vendorId).append(" PID=").append(d.productId)
        sb.append("\n  gyarto: ").append(d.manufacturerName ?: "-")
        sb.append("\n  eszkoz-osztaly: ").append(d.deviceClass).append("/")
            .append(d.deviceSubclass).append("/").append(d.deviceProtocol)
        sb.append(if (usb.hasPermission(d)) "   [engedelyezve]" else "   [nincs engedely]")
        for (i in 0 until d.interfaceCount) {
            val itf = d.getInterface(i)
            sb.append("\n  if").append(i).append(": osztaly ")
                .append(itf.interfaceClass).append("/").append(itf.interfaceSubclass)
                .append("/").append(itf.interfaceProtocol)
            for (e in 0 until itf.endpointCount) {
                val ep = itf.getEndpoint(e)
                // Every type that is not bulk, interrupt or control is labelled iso.
                val t = when (ep.type) {
                    UsbConstants.USB_ENDPOINT_XFER_BULK -> "bulk"
                    UsbConstants.USB_ENDPOINT_XFER_INT -> "int"
                    UsbConstants.USB_ENDPOINT_XFER_CONTROL -> "ctrl"
                    else -> "iso"
                }
                val dir = if (ep.direction == UsbConstants.USB_DIR_IN) "IN" else "OUT"
                sb.append(" [").append(t).append(" ").append(dir).append(" ").append(ep.maxPacketSize).append("]")
            }
        }
        if (!hasBulkPair(d)) sb.append("\n  !! nincs rajta bulk IN+OUT par")
        return sb.toString()
    }

    /** Engedély kérése; az eredmény a callbackben. */
    fun requestPermission(d: UsbDevice, onResult: (Boolean) -> Unit) {
        // With permission already held, the callback runs at once on the caller's thread;
        // otherwise it runs later from the broadcast receiver.
        if (usb.hasPermission(d)) { onResult(true); return }
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, i: Intent?) {
                if (i?.action != ACTION_PERMISSION) return
                // The receiver removes itself on the first matching broadcast, so each request
                // yields one callback; a failure to unregister is ignored.
                try { ctx.unregisterReceiver(this) } catch (_: Exception) {}
                // The answer is read back from UsbManager rather than from the intent's extras.
                onResult(usb.hasPermission(d))
            }
        }
        // From API 33 a runtime receiver must state its export flag; here it is not exported.
        if (Build.VERSION.SDK_INT >= 33)
            ctx.registerReceiver(r, IntentFilter(ACTION_PERMISSION), Context.RECEIVER_NOT_EXPORTED)
        else ctx.registerReceiver(r, IntentFilter(ACTION_PERMISSION))
        // From API 31 a mutability flag is required, and the system must be able to add its result
        // extras, so the intent is mutable.
        val flags = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
        val pi = PendingIntent.getBroadcast(ctx, 0,
            Intent(ACTION_PERMISSION).setPackage(ctx.packageName), flags)
        usb.requestPermission(d, pi)
    }

    /** Megnyitás: keresi az első bulk IN+OUT párt, majd beállítja a CDC vonalparamétert. */
    fun open(d: UsbDevice, baud: Int = 115200): Boolean {
        // Closing first releases any previous connection before a new one is opened.
        close()
        lastError = ""
        if (!usb.hasPermission(d)) { lastError = "Nincs USB engedely"; return false }
        val c = usb.openDevice(d) ?: run { lastError = "Az eszkozt nem lehet megnyitni"; return false }
        conn = c
        device = d
        var chosen: UsbInterface? = null
        var inEp: UsbEndpoint? = null
        var outEp: UsbEndpoint? = null
        // The first interface holding both bulk directions wins; if it has several bulk IN or OUT
        // endpoints, the last one of each is kept. COMM interfaces are recorded only before that
        // point, because the loop breaks there.
        for (i in 0 until d.interfaceCount) {
            val itf = d.getInterface(i)
            var ni: UsbEndpoint? = null; var no: UsbEndpoint? = null
            for (e in 0 until itf.endpointCount) {
                val ep = itf.getEndpoint(e)
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (ep.direction == UsbConstants.USB_DIR_IN) ni = ep else no = ep
                }
            }
            if (ni != null && no != null) { chosen = itf; inEp = ni; outEp = no; break }
            if (itf.interfaceClass == UsbConstants.USB_CLASS_COMM) ctrlIfaceId = itf.id
        }
        if (chosen == null || inEp == null || outEp == null) {
            lastError = "Nincs CDC adatvegpont az eszkozon"; close(); return false
        }
        // The true argument forces the claim, detaching a kernel driver that holds the interface.
        if (!c.claimInterface(chosen, true)) {
            lastError = "Az interfeszt nem lehet lefoglalni"; close(); return false
        }
        dataIface = chosen; epIn = inEp; epOut = outEp
        // CDC vonalparaméter: baud, 8N1
        val lc = byteArrayOf((baud and 0xff).toByte(), ((baud shr 8) and 0xff).toByte(),
            ((baud shr 16) and 0xff).toByte(), ((baud shr 24) and 0xff).toByte(),
            0, 0, 8)
        // The 7-byte line coding is the baud rate little-endian, then 1 stop bit, no parity, 8
        // data bits. For 115200 = 0x1C200 the bytes are 00 C2 01 00 00 00 08. The results of both
        // control transfers are not checked, so open still returns true whatever the device
        // answers.
        c.controlTransfer(REQ_TYPE_OUT, SET_LINE_CODING, 0, ctrlIfaceId, lc, lc.size, 500)
        // Bit 0 of wValue raises DTR and bit 1 raises RTS, hence 0x03.
        c.controlTransfer(REQ_TYPE_OUT, SET_CONTROL_LINE_STATE, 0x03, ctrlIfaceId, null, 0, 500)  // DTR+RTS
        isOpen = true
        return true
    }

    /**
     * Sends in maxPacketSize pieces, each with a 300 ms timeout. With 64-byte packets, 150 bytes
     * go out as 64, 64 and 22. Only a negative result counts as failure, and empty input returns
     * true without any transfer.
     */
    fun write(data: ByteArray): Boolean {
        val c = conn ?: return false
        val ep = epOut ?: return false
        if (!isOpen) return false
        var off = 0
        while (off < data.size) {
            val n = minOf(ep.maxPacketSize, data.size - off)
            // The original array is passed unchanged when it fits in a single packet.
            val chunk = if (off == 0 && n == data.size) data else data.copyOfRange(off, off + n)
            val w = c.bulkTransfer(ep, chunk, chunk.size, 300)
            if (w < 0) { lastError = "Iras sikertelen"; return false }
            off += n
        }
        return true
    }

    /**
     * Characters outside ASCII do not survive this encoding unchanged.
     */
    fun write(s: String) = write(s.toByteArray(Charsets.US_ASCII))

    /** Egy olvasás; ha nincs adat timeoutig, üres. */
    fun read(timeoutMs: Int = 50): ByteArray {
        val c = conn ?: return ByteArray(0)
        val ep = epIn ?: return ByteArray(0)
        if (!isOpen) return ByteArray(0)
        // At least 64 bytes; each call makes one bulk transfer, so anything beyond the buffer
        // waits for the next read. A timeout and an error both return an empty array.
        val buf = ByteArray(maxOf(64, ep.maxPacketSize))
        val n = c.bulkTransfer(ep, buf, buf.size, timeoutMs)
        return if (n > 0) buf.copyOf(n) else ByteArray(0)
    }

    /**
     * Can be called with nothing open. isOpen is cleared first so that transfers checking it
     * afterwards return early, and exceptions from release and close are ignored.
     */
    fun close() {
        isOpen = false
        try { dataIface?.let { conn?.releaseInterface(it) } } catch (_: Exception) {}
        try { conn?.close() } catch (_: Exception) {}
        conn = null; device = null; dataIface = null; epIn = null; epOut = null
    }

    /**
     * Returns "-" when no device is open.
     */
    fun deviceName(): String = device?.let {
        (it.productName ?: "USB eszkoz") + " (" + it.vendorId + "/" + it.productId + ")"
    } ?: "-"

    /**
     * 0x21 is the standard USB request type for host-to-device, class-specific, interface
     * recipient.
     */
    companion object {
        private const val CLASS_COMM = 2
        private const val CLASS_CDC_DATA = 10
        private const val SET_LINE_CODING = 0x20
        private const val SET_CONTROL_LINE_STATE = 0x22
        private const val REQ_TYPE_OUT = 0x21
        private const val ACTION_PERMISSION = "hu.dortanix.androidpilot.USB_PERMISSION"
    }
}
