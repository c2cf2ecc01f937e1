/*
 * Connects to a boat controller over USB serial and turns its line-based replies into
 * Compose-observable state. connect asks for USB permission, opens the port and then calls start,
 * which runs two coroutines. The reader splits incoming bytes into lines and passes each to
 * handle, which parses it with Protocol and updates the state fields. The writer drains the outbox
 * queue; when the queue is empty it drives the timers for the point sweep and the map-file
 * download. In demo mode the telemetry, points and slot getters read DemoSim data instead of live
 * data, so the screens use the same path.
 */
package hu.dortanix.androidpilot

import android.content.Context
import android.hardware.usb.UsbDevice
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** App state: owns the USB link, parses frames, keeps UI state. */
class BoatLink(private val ctx: Context) {
    private val usb = UsbSerial(ctx)
    val store = AppStore(ctx)

    /**
     * Unbounded, so trySend in send does not fail for lack of space; lines wait here until a
     * writer coroutine drains them.
     */
    private val outbox = Channel<String>(Channel.UNLIMITED)
    /**
     * Null until start runs; start cancels any previous scope before creating a new one.
     */
    private var scope: CoroutineScope? = null

    // ---- observable state (Compose reads these) ----
    var connected by mutableStateOf(false); private set
    var deviceLabel by mutableStateOf("-"); private set
    var statusText by mutableStateOf("Nincs csatlakozva"); private set
    var luaVersion by mutableStateOf("-"); private set
    var fwVersion by mutableStateOf("-"); private set
    var settings by mutableStateOf<List<Int>>(emptyList()); private set
    var lastMessage by mutableStateOf(""); private set
    var lastTelemetryAtMs by mutableStateOf(0L); private set
    var boatState by mutableStateOf<Protocol.Msg.BoatState?>(null); private set

    // ---- demo / tablet-only mod ----
    // Szimulált adatokkal, hardver nélkül. A megjelenítők a telemetry/points
    // gettereken át olvasnak, így a valós és a demó mód ugyanazon az úton megy.
    val sim = DemoSim()
    /** Be van-e kapcsolva a demó mód. */
    var demo by mutableStateOf(false); private set
    /**
     * Zero means no step has been taken yet, so the first demoTick uses a fixed 100 ms step.
     */
    private var demoLastStepMs = 0L
    /** Forrás-specifikus adat (demó / élő); a telemetry/points/selectedSlot az aktívat adja. */
    private var demoTelemetry by mutableStateOf<Protocol.Msg.Telemetry?>(null)
    private var demoPoints by mutableStateOf<Map<Int, Pair<Int, Int>>>(emptyMap())
    private var demoSlot by mutableStateOf(0)
    private var liveTelemetry by mutableStateOf<Protocol.Msg.Telemetry?>(null)
    private var livePoints by mutableStateOf<Map<Int, Pair<Int, Int>>>(emptyMap())
    private var liveSlot by mutableStateOf(0)
    /**
     * These getters choose the demo or the live source on every read, so switching demo swaps all
     * three at once.
     */
    val telemetry: Protocol.Msg.Telemetry? get() = if (demo) demoTelemetry else liveTelemetry
    val points: Map<Int, Pair<Int, Int>> get() = if (demo) demoPoints else livePoints
    val selectedSlot: Int get() = if (demo) demoSlot else liveSlot

    /** Debug: fogadott telemetria-keretek száma. */
    var teleFrames by mutableStateOf(0); private set
    /** Debug: fogadott pontcsomagok száma. */
    var pointFrames by mutableStateOf(0); private set
    /** Utolsó pontcsomag ideje. */
    var lastPointAtMs by mutableStateOf(0L); private set
    /** Debug: feldolgozott RX sorok és ebből felismerhetetlenek. */
    var rxLines by mutableStateOf(0); private set
    var rxBad by mutableStateOf(0); private set
    /** Utolsó 12 RX sor nyersen (hibakereséshez). */
    private val rawRing = ArrayDeque<String>()
    /**
     * Returns a copy taken under the lock, because handle adds lines from the IO reader coroutine.
     */
    val lastRaw: List<String> get() = synchronized(rawRing) { rawRing.toList() }
    private fun noteRaw(line: String) = synchronized(rawRing) {
        rawRing.addLast(line)
        // Drops the oldest entries so that at most 12 lines are kept.
        while (rawRing.size > 12) rawRing.removeFirst()
    }

    // ---- pontok ----
    private val pointChunkStarts = (0..50 step 5).toList()       // CHUNK = 5
    /** Befejezett pont-lapozások száma. */
    var pointSweeps by mutableStateOf(0); private set
    var lastSweepAtMs by mutableStateOf(0L); private set
    /** A pontok utolsó ismert revíziója; változásra újra lapozunk. */
    var pointRevision by mutableStateOf(-1); private set
    /**
     * Starts true, so the first writer run sweeps every chunk before it switches to revision
     * polling.
     */
    private var sweeping = true

    fun demoTick() {
        if (!demo) return
        val now = System.currentTimeMillis()
        // The real gap is clamped to 10..400 ms; for example, a 1000 ms pause steps the simulator
        // by only 400 ms.
        val dtMs = if (demoLastStepMs == 0L) 100.0 else (now - demoLastStepMs).toDouble().coerceIn(10.0, 400.0)
        demoLastStepMs = now
        sim.step(dtMs)
        demoTelemetry = sim.telemetry()
        demoSlot = sim.slot
        // Points are seeded only while empty, so later ticks don't replace them.
        if (demoPoints.isEmpty()) demoPoints = sim.points()
    }
    /** Pont kiválasztása (demóban a szimulátorban). */
    fun chooseSlot(slot: Int) {
        if (demo) {
            sim.chooseSlot(slot)
            demoSlot = sim.slot
            demoTelemetry = sim.telemetry()
        } else send(Protocol.selectPoint(slot))
    }
    private var pointChunk = 0
    private var lastPointReqMs = 0L
    /**
     * Called from the idle writer loop. While sweeping it sends one chunk request every 400 ms, so
     * 11 chunks take about 4.4 s. With no revision known it keeps cycling chunks every 1.5 s. Once
     * a revision is known it only asks for slot 0 every 4 s.
     */
    private fun pointSweepTick(now: Long) {
        if (sweeping) {
            if (now - lastPointReqMs < 400) return
            lastPointReqMs = now
            // For example, pointChunk 10 gives start 50 and count minOf(5, 1) = 1.
            send(Protocol.getPoints(pointChunkStarts[pointChunk], minOf(5, 51 - pointChunkStarts[pointChunk])))
            pointChunk++
            if (pointChunk >= pointChunkStarts.size) {
                pointChunk = 0; pointSweeps++; lastSweepAtMs = now
                sweeping = false                      // végigért
            }
            return
        }
        // Idle: revision-követés.
        if (pointRevision < 0) {
            // Nincs még revízió: 1.5 s-onként egy chunk.
            if (now - lastPointReqMs < 1500) return
            lastPointReqMs = now
            send(Protocol.getPoints(pointChunkStarts[pointChunk], minOf(5, 51 - pointChunkStarts[pointChunk])))
            pointChunk++
            if (pointChunk >= pointChunkStarts.size) { pointChunk = 0; pointSweeps++; lastSweepAtMs = now }
            return
        }
        if (now - lastPointReqMs < 4000) return   // idle poll 4s
        lastPointReqMs = now
        send(Protocol.getPoints(0, 1))
    }
    private fun noteRevision(rev: Int) {
        if (rev < 0) return
        // The first revision seen is only stored. A later, different one restarts the sweep from
        // chunk 0, and zeroing lastPointReqMs makes the next tick send at once.
        if (pointRevision >= 0 && rev != pointRevision && !sweeping) { pointChunk = 0; sweeping = true; lastPointReqMs = 0L }
        pointRevision = rev
    }
    /**
     * Unlike noteRevision, this also zeroes the sweep counter and applies even during a sweep.
     */
    fun rescanPoints() { pointChunk = 0; pointSweeps = 0; lastPointReqMs = 0L; sweeping = true }

    // ---- térképfájlok ----
    /** A hid által kilistázott /DORTANIX/MAPS fájl. */
    data class MapFile(val name: String, val sizeBytes: Int)
    var mapFiles by mutableStateOf<List<MapFile>>(emptyList()); private set
    var mapListing by mutableStateOf(false); private set
    var mapError by mutableStateOf(""); private set
    /** Épp töltődő fájl neve (üres = nincs letöltés). */
    var mapLoadingName by mutableStateOf(""); private set
    var mapLoadedBytes by mutableStateOf(0); private set
    /** Letöltött CSV szöveg. */
    var mapCsv by mutableStateOf<String?>(null); private set
    var mapCsvName by mutableStateOf(""); private set
    /**
     * Guarded by synchronized because chunks arrive on the reader coroutine while downloadMap and
     * cancelMapDownload run on the caller's thread.
     */
    private val mapBuf = StringBuilder()
    private var mapListBuf = mutableListOf<MapFile>()
    private var mapLastReqMs = 0L
    private var mapListReqMs = 0L
    private var mapRetries = 0
    /**
     * Byte offset of the next chunk expected. Only a chunk with exactly this offset is accepted.
     */
    private var mapWantOffset = 0

    fun requestMapFiles() {
        mapError = ""
        if (demo) {   // demóban a szimulált fájl
            mapFiles = listOf(MapFile(DemoSim.SURVEY_NAME, sim.surveySize()))
            mapListing = false
            return
        }
        // Entries accumulate in mapListBuf until MapFileListEnd. mapTick gives up after 7 s
        // without that end marker.
        mapListBuf = mutableListOf(); mapListing = true; mapListReqMs = System.currentTimeMillis()
        send(Protocol.fileList())
    }
    fun downloadMap(name: String) {
        // Resets the buffer and the expected offset together under the lock, so a chunk arriving
        // now cannot land at a stale offset.
        mapError = ""; synchronized(mapBuf) { mapBuf.setLength(0); mapWantOffset = 0 }; mapCsv = null; mapLoadedBytes = 0
        mapRetries = 0
        if (demo) {   // demóban a szimulált CSV azonnal kész
            mapCsvName = name
            mapCsv = sim.surveyCsv()
            mapLoadedBytes = mapCsv?.length ?: 0
            mapLoadingName = ""
            return
        }
        mapLoadingName = name
        requestNextChunk()
    }
    /**
     * Clearing the name makes handle ignore any later chunk or end message for this file.
     */
    fun cancelMapDownload() = synchronized(mapBuf) { mapLoadingName = ""; mapBuf.setLength(0) }
    fun clearMapCsv() { mapCsv = null }
    private fun requestNextChunk() {
        if (mapLoadingName.isEmpty()) return
        mapLastReqMs = System.currentTimeMillis()
        // Requests 256 bytes starting at the expected offset, so a resend after a timeout repeats
        // the same request.
        send(Protocol.fileRead(mapLoadingName, mapWantOffset, 256))
    }
    /**
     * After 1.5 s without an accepted chunk it resends the same request. It aborts once six
     * resends have gone without progress, about 10.5 s of silence in total. Any accepted chunk
     * resets the retry count.
     */
    private fun mapTick(now: Long) {
        if (mapListing && now - mapListReqMs > 7000) {
            mapListing = false
            if (mapError.isEmpty()) mapError = "A radio nem valaszolt a fajllistara. " +
                "Fut a \"Tablet mod\" widget, es friss a hid (androidpilot.lua)?"
        }
        if (mapLoadingName.isEmpty()) return
        if (now - mapLastReqMs < 1500) return
        if (mapRetries >= 6) {
            mapError = "A fajl olvasasa megszakadt ${mapLoadedBytes} byte utan."
            mapLoadingName = ""; return
        }
        mapRetries++
        requestNextChunk()
    }

    /** Élő folyamat él-e (van-e friss telemetria). Demóban mindig. */
    val live: Boolean get() = demo || (connected && System.currentTimeMillis() - lastTelemetryAtMs < 3000)

    fun demoMode(on: Boolean) {
        // Returns at once on a repeated call, so entering demo again does not reset the simulated
        // data.
        if (demo == on) return
        demo = on
        if (on) {
            demoPoints = sim.points()
            demoTelemetry = sim.telemetry()
            demoSlot = sim.slot
            demoLastStepMs = 0L
            // demóban a szimulált fájl is listázódik
            mapFiles = listOf(MapFile(DemoSim.SURVEY_NAME, sim.surveySize()))
            mapError = ""
        } else {
            // kilépéskor a demó fájllista törlődik
            mapFiles = emptyList(); mapError = ""
        }
    }

    /** A letöltött CSV a pontok szakaszával kiegészítve. */
    fun mapCsvWithSpots(): String? {
        // Returns null when no CSV has been downloaded, even if points exist.
        val base = mapCsv ?: return null
        return base + spotSection(base, points, store)
    }

    companion object {
        /** Elválasztó-felismerés az első nem üres sorból (vessző, pontosvessző, tab, |). */
        fun sniffDelimiter(csv: String): Char {
            // An empty or blank CSV falls back to a comma.
            val head = csv.lineSequence().firstOrNull { it.isNotBlank() } ?: return ','
            val cand = charArrayOf(',', ';', '\t', '|')
            // maxByOrNull keeps the first of equal counts, so a header with none of the four
            // characters yields a comma. The result is never null because the array is not empty.
            return cand.maxByOrNull { c -> head.count { it == c } }!!
        }

        /** A pontok szakasza a CSV végére (lat, lon, nev, szam). */
        fun spotSection(csv: String, points: Map<Int, Pair<Int, Int>>, store: AppStore): String {
            // With no points, nothing is appended.
            if (points.isEmpty()) return ""
            val d = sniffDelimiter(csv)
            val sb = StringBuilder()
            // Ensures the marker line starts on its own line.
            if (!csv.endsWith("\n")) sb.append('\n')
            sb.append("#ETETOHELYEK\n")
            sb.append("lat").append(d).append("lon").append(d).append("nev").append(d).append("szam").append('\n')
            for (slot in points.keys.sorted()) {
                val c = points[slot] ?: continue
                // Removes the delimiter and line breaks from the name so that each point stays one
                // record with four fields.
                val nm = store.nameOf(slot).replace(d, ' ').replace('\n', ' ').replace('\r', ' ').trim()
                // Coordinates are integer degrees times 1e7; for example, 475000000 becomes
                // 47.5000000. Locale.US forces a dot as the decimal mark, so it cannot clash with
                // a comma delimiter.
                sb.append("%.7f".format(java.util.Locale.US, c.first / 1e7)).append(d)
                sb.append("%.7f".format(java.util.Locale.US, c.second / 1e7)).append(d)
                sb.append(if (nm.isEmpty()) "hely" else nm).append(d)
                sb.append(slot).append('\n')
            }
            return sb.toString()
        }
    }

    // ---- USB ----
    fun candidates() = usb.candidates()
    fun allDevices() = usb.devices()
    fun describe(d: UsbDevice) = usb.describe(d)

    fun connect(dev: UsbDevice) {
        // Refuses while a permission request is pending or a link is open, so two callbacks cannot
        // open the port twice.
        if (connecting || connected) return
        statusText = "Engedely kerese..."
        connecting = true
        // The callback clears connecting whatever the outcome, so a denied or failed attempt can
        // be retried.
        usb.requestPermission(dev) { granted ->
            connecting = false
            if (!granted) { statusText = "Az USB engedelyt elutasitottad"; return@requestPermission }
            if (!usb.open(dev)) {
                statusText = "Hiba: ${usb.lastError}"; return@requestPermission
            }
            deviceLabel = usb.deviceName()
            store.remember(dev)
            connected = true
            statusText = "Csatlakozva"
            // Called only after open succeeds, so the coroutines never read from or write to an
            // unopened port.
            start()
        }
    }

    /** Indításkor: ha van megjegyzett eszköz és jelen is van, csatlakozik.
     *  Különben a jelöltek közül választ: ha egy van, azt; ha több, az első
     *  sorosnak tűnőt, vagy ha ilyen nincs, az elsőt.
     *  Igazat ad, ha csatlakozás folyik vagy elindult. */
    fun autoConnect(): Boolean {
        if (connected || connecting) return true
        // A remembered device that is present wins over the candidate heuristic.
        val known = store.findRemembered(allDevices())
        if (known != null) {
            statusText = "Ismert eszkoz - csatlakozas..."
            connect(known)
            return true
        }
        val serial = candidates()
        // With one candidate it is used directly; otherwise the first that looksLikeSerial accepts
        // is used, falling back to the first in the list.
        val device = when {
            serial.isEmpty() -> null
            serial.size == 1 -> serial[0]
            else -> serial.firstOrNull { usb.looksLikeSerial(it) } ?: serial[0]
        }
        if (device == null) return false
        statusText = "Eszkoz a kabel vegen - csatlakozas..."
        connect(device)
        return true
    }

    /** Elfelejti a megjegyzett eszközt. */
    fun forgetDevice() = store.forgetDevice()
    /**
     * Set by connect before the permission request and cleared in its callback.
     */
    private var connecting = false

    fun disconnect() {
        // Cancels both coroutines before closing the port, so the reader does not keep polling a
        // closed device.
        scope?.cancel(); scope = null
        usb.close()
        connected = false
        statusText = "Lecsatlakozva"
    }

    /**
     * Does not check connected: lines sent while disconnected stay queued for the next writer.
     */
    fun send(line: String) { outbox.trySend(line) }

    fun requestAll() {
        send(Protocol.getVersion())
        send(Protocol.getSettings())
        // Restarts the full point sweep; revision polling takes over once it ends.
        rescanPoints()   // a pontokhoz is elindul a lapozás (revision-követéssel utána)
    }

    private fun start() {
        scope?.cancel()
        // SupervisorJob keeps the reader alive if the writer fails, and the reverse.
        // Dispatchers.IO suits the blocking USB calls.
        val s = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope = s
        // reader coroutine: read with short timeout, split on \n
        s.launch {
            val buf = StringBuilder()
            while (isActive) {
                // An empty result means nothing arrived, and the 5 ms delay below keeps the loop
                // from spinning.
                val bytes = usb.read(40)
                if (bytes.isNotEmpty()) {
                    // Decoded as ASCII; a line split across reads is joined in buf before it is
                    // cut.
                    buf.append(String(bytes, Charsets.US_ASCII))
                    while (true) {
                        // Takes out every complete line; a trailing partial line stays in buf for
                        // the next read.
                        val idx = buf.indexOf("\n")
                        if (idx < 0) break
                        val line = buf.substring(0, idx)
                        buf.delete(0, idx + 1)
                        if (line.isNotBlank()) handle(line)
                    }
                    // safety trim
                    if (buf.length > 4096) buf.delete(0, buf.length - 512)
                } else {
                    delay(5)
                }
            }
        }
        // writer coroutine: serialize outgoing lines
        s.launch {
            // initial probe
            send(Protocol.ping())
            requestAll()
            while (isActive) {
                // Non-blocking, so the timers run only when no outgoing line is waiting, at most
                // once every 10 ms.
                val line = outbox.tryReceive().getOrNull()
                if (line == null) {
                    val now = System.currentTimeMillis()
                    pointSweepTick(now)
                    mapTick(now)
                    delay(10)
                    continue
                }
                // A failed write ends only the writer loop; the scope stays until disconnect or
                // the next start cancels it.
                if (!usb.write(line)) { onWriteFail(); break }
            }
        }
    }

    /**
     * Closes the port and marks the link down.
     */
    private fun onWriteFail() {
        connected = false
        statusText = "A kapcsolat megszakadt: ${usb.lastError}"
        usb.close()
    }

    private fun handle(line: String) {
        rxLines++
        noteRaw(line)
        when (val m = Protocol.parse(line)) {
            is Protocol.Msg.Telemetry -> {
                liveTelemetry = m
                // The telemetry is always stored, but the slot is taken only if it lies in 0..50.
                if (m.hely in 0..50) liveSlot = m.hely
                lastTelemetryAtMs = System.currentTimeMillis()
                teleFrames++
            }
            is Protocol.Msg.Settings -> settings = m.values
            is Protocol.Msg.Version ->
                fwVersion = "V${m.major}.${m.minor}.${m.patch}"
            is Protocol.Msg.Points -> {
                // Builds a new map and assigns it, so Compose sees a new value. A pair with either
                // coordinate zero is skipped, and the old entry for that slot is kept.
                val cur = livePoints.toMutableMap()
                m.coords.forEachIndexed { i, c ->
                    if (c.first != 0 && c.second != 0) cur[m.start + i] = c
                }
                livePoints = cur
                pointFrames++; lastPointAtMs = System.currentTimeMillis()
            }
            is Protocol.Msg.PointSaved -> {
                // egy mentés azonnali tükröződése (ne várjuk meg a kört)
                if (m.slot in 0..50 && m.latE7 != 0 && m.lonE7 != 0) {
                    // The saved slot shows at once, before the next sweep or poll reaches it.
                    val cur = livePoints.toMutableMap()
                    cur[m.slot] = m.latE7 to m.lonE7
                    livePoints = cur
                }
                noteRevision(m.revision)
                lastPointAtMs = System.currentTimeMillis()
            }
            is Protocol.Msg.Revision -> noteRevision(m.value)
            is Protocol.Msg.BoatState -> boatState = m
            is Protocol.Msg.Link -> { luaVersion = m.luaVersion; statusText = "Hid rendben" }
            is Protocol.Msg.Error -> { lastMessage = "Hiba: ${m.text}"; rxBad++ }
            is Protocol.Msg.MapFileEntry -> mapListBuf.add(MapFile(m.name, m.sizeBytes))
            is Protocol.Msg.MapFileListEnd -> {
                // Sorted case-insensitively by name. An empty listing also sets an explanatory
                // error unless one is already set.
                mapFiles = mapListBuf.sortedBy { it.name.lowercase() }
                mapListing = false
                if (m.count == 0 && mapError.isEmpty())
                    mapError = "A /DORTANIX/MAPS mappaban nincs .csv fajl (vagy nem letezik a mappa)."
            }
            is Protocol.Msg.MapFileChunk -> synchronized(mapBuf) {
                // csak a várt offsetű darabot fogadjuk (stop-and-wait)
                if (mapLoadingName.isNotEmpty() && m.offset == mapWantOffset) {
                    // Stop-and-wait: for example, a chunk at offset 0 with len 256 moves the
                    // expected offset to 256, and the next request asks from 256. Duplicate or
                    // out-of-order chunks are dropped.
                    mapBuf.append(m.data)
                    mapWantOffset += m.len
                    mapLoadedBytes = mapBuf.length
                    mapRetries = 0
                    requestNextChunk()
                }
            }
            is Protocol.Msg.MapFileEnd -> synchronized(mapBuf) {
                // An end marker is ignored after a cancel or abort, so a partial buffer is never
                // published as mapCsv.
                if (mapLoadingName.isNotEmpty()) {
                    mapCsvName = mapLoadingName; mapCsv = mapBuf.toString()
                    mapLoadingName = ""
                }
            }
            is Protocol.Msg.Unknown -> rxBad++
            else -> {}
        }
    }
}
