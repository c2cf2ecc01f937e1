package hu.dortanix.androidpilot

/**
 * A rádión futó híd (androidpilot.lua) soros protokollja: egy ASCII sor egy üzenet, '\n'-nel
 * zárva, a mezők vesszővel elválasztva, az első mező az üzenet fajtája.
 *
 * Tablet → rádió: PING, VER, SET, PTS,start,count, SEL,slot, LS, RD,offset,len,name.
 * Rádió → tablet: TEL (18 mező), SET, VER, PTS, SAV, REV, STA, LNK, ERR, FIL, FLE, CHK, END.
 */
object Protocol {

    fun ping() = line("PING")
    fun getVersion() = line("VER")
    fun getSettings() = line("SET")
    fun getPoints(start: Int, count: Int) = line("PTS", start, count)
    fun selectPoint(slot: Int) = line("SEL", slot)
    fun fileList() = line("LS")
    /** The name goes last, so a comma in it cannot shift the numbers. */
    fun fileRead(name: String, offset: Int, len: Int) = line("RD", offset, len, name)

    private fun line(vararg f: Any) = f.joinToString(",") + "\n"

    /** A file chunk's bytes travel as hex, so that the CSV's newlines and commas cross the line protocol. */
    private fun unhex(s: String): ByteArray {
        require(s.length % 2 == 0)
        return ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    sealed class Msg {
        /** A telemetria mezői a rádió sorrendjében (DemoSim.telemetry ugyanígy adja). */
        data class Telemetry(
            val tavolsagM: Int,
            val hely: Int,
            /** 65535 = ismeretlen. */
            val relBearingDeg: Int,
            val satellites: Int,
            val depthCm: Int,
            val tempC: Int,
            val alarm: Int,
            val latE7: Int,
            val lonE7: Int,
            /** 0,1 km/h egységben (m/s × 36). */
            val speed01Kmh: Int,
            val vbatCv: Int,
            val linkQuality: Int,
            val rssiDbm: Int,
            val txVbatCv: Int,
            val moving: Int,
            val bazisTavM: Int,
            val mode: Int,
            val gpsFix: Int,
        ) : Msg() {
            val speedMs: Float get() = speed01Kmh / 36f
        }
        data class Settings(val values: List<Int>) : Msg()
        data class Version(val major: Int, val minor: Int, val patch: Int) : Msg()
        /** Pontok start-tól: slot → (latE7, lonE7); (0, 0) = üres slot. */
        data class Points(val start: Int, val coords: List<Pair<Int, Int>>) : Msg()
        data class PointSaved(val slot: Int, val latE7: Int, val lonE7: Int, val revision: Int) : Msg()
        data class Revision(val value: Int) : Msg()
        /** A hajó állapota szövegesen, ahogy az állapotpanel mutatja. */
        data class BoatState(val text: String) : Msg()
        data class Link(val luaVersion: String) : Msg()
        data class Error(val text: String) : Msg()
        data class MapFileEntry(val name: String, val sizeBytes: Int) : Msg()
        data class MapFileListEnd(val count: Int) : Msg()
        /** len is the raw byte count of data. */
        data class MapFileChunk(val offset: Int, val len: Int, val data: String) : Msg()
        data object MapFileEnd : Msg()
        data class Unknown(val line: String) : Msg()
    }

    /** Egy beérkező sor értelmezése; hibás vagy ismeretlen sorra Unknown, sosem dob. */
    fun parse(line: String): Msg = try {
        parseOrThrow(line.trim()) ?: Msg.Unknown(line)
    } catch (_: Exception) {
        Msg.Unknown(line)
    }

    private fun parseOrThrow(line: String): Msg? {
        val kind = line.substringBefore(',')
        val rest = line.substringAfter(',', "")
        fun ints() = if (rest.isEmpty()) emptyList() else rest.split(',').map { it.trim().toInt() }
        return when (kind) {
            "TEL" -> ints().takeIf { it.size == 18 }?.let { f ->
                Msg.Telemetry(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9],
                    f[10], f[11], f[12], f[13], f[14], f[15], f[16], f[17])
            }
            "SET" -> Msg.Settings(ints())
            "VER" -> ints().takeIf { it.size == 3 }?.let { Msg.Version(it[0], it[1], it[2]) }
            "PTS" -> ints().takeIf { it.size % 2 == 1 }?.let { f ->
                Msg.Points(f[0], f.drop(1).chunked(2) { it[0] to it[1] })
            }
            "SAV" -> ints().takeIf { it.size == 4 }?.let { Msg.PointSaved(it[0], it[1], it[2], it[3]) }
            "REV" -> ints().takeIf { it.size == 1 }?.let { Msg.Revision(it[0]) }
            "STA" -> Msg.BoatState(rest)
            "LNK" -> rest.takeIf { it.isNotBlank() }?.let { Msg.Link(it) }
            "ERR" -> Msg.Error(rest)
            "FIL" -> Msg.MapFileEntry(rest.substringAfter(',').takeIf { it.isNotEmpty() } ?: return null,
                rest.substringBefore(',').toInt())
            "FLE" -> ints().takeIf { it.size == 1 }?.let { Msg.MapFileListEnd(it[0]) }
            "CHK" -> {
                val f = rest.split(',')
                if (f.size != 3) return null
                val bytes = unhex(f[2])
                if (bytes.size != f[1].toInt()) return null
                Msg.MapFileChunk(f[0].toInt(), bytes.size, String(bytes, Charsets.UTF_8))
            }
            "END" -> Msg.MapFileEnd
            else -> null
        }
    }
}
