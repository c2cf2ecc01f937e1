/*
 * Unit-tests Protocol alone, with no activity or USB: parsing each kind of line the radio sends
 * into a Msg, turning malformed lines into Msg.Unknown, and building the one-line commands the app
 * sends. One test builds a TEL line from DemoSim's telemetry in field order and checks that it
 * parses back to an equal object, which ties the wire order to both classes.
 */
package hu.dortanix.androidpilot

import hu.dortanix.androidpilot.Protocol.Msg
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolTest {

    @Test fun everyMessageKindParses() {
        // The 18 TEL fields are positional; the tenth, 54, is speed01Kmh, so speedMs gives 5.4
        // km/h, which is 1.5 m/s.
        val t = Protocol.parse("TEL,12,3,45,10,340,35,0,471000000,191000000,54,1240,100,-40,790,1,80,2,3") as Msg.Telemetry
        assertEquals(listOf(12, 3, 45, 340, 471000000, 191000000, 1240, 790, 80), listOf(t.tavolsagM, t.hely,
            t.relBearingDeg, t.depthCm, t.latE7, t.lonE7, t.vbatCv, t.txVbatCv, t.bazisTavM))
        assertEquals(1.5f, t.speedMs, 1e-6f)
        assertEquals(Msg.Settings(listOf(60, 3)), Protocol.parse("SET,60,3"))
        assertEquals(Msg.Version(2, 5, 1), Protocol.parse("VER,2,5,1"))
        // PTS carries the first slot, then one lat,lon pair per slot.
        assertEquals(Msg.Points(5, listOf(1 to 2, 0 to 0)), Protocol.parse("PTS,5,1,2,0,0"))
        assertEquals(Msg.PointSaved(7, 1, 2, 9), Protocol.parse("SAV,7,1,2,9"))
        assertEquals(Msg.Revision(9), Protocol.parse("REV,9"))
        assertEquals(Msg.BoatState("Uton: 3. hely"), Protocol.parse("STA,Uton: 3. hely"))
        assertEquals(Msg.Link("1.4.0"), Protocol.parse("LNK,1.4.0"))
        // ERR and FIL keep commas in their last field, so the message and the file name come
        // through whole.
        assertEquals(Msg.Error("Nincs ilyen fajl: a,b.csv"), Protocol.parse("ERR,Nincs ilyen fajl: a,b.csv"))
        assertEquals(Msg.MapFileEntry("to, meder.csv", 2932), Protocol.parse("FIL,2932,to, meder.csv"))
        assertEquals(Msg.MapFileListEnd(0), Protocol.parse("FLE,0"))
        assertEquals(Msg.MapFileEnd, Protocol.parse("END"))
    }

    @Test fun telemetryFieldsKeepDemoSimsOrder() {
        val sim = DemoSim()
        repeat(50) { sim.step(100.0) }
        val t = sim.telemetry()
        val line = "TEL," + with(t) {
            listOf(tavolsagM, hely, relBearingDeg, satellites, depthCm, tempC, alarm, latE7, lonE7, speed01Kmh,
                vbatCv, linkQuality, rssiDbm, txVbatCv, moving, bazisTavM, mode, gpsFix)
        }.joinToString(",")
        assertEquals(t, Protocol.parse(line))
        // Speed travels in tenths of km/h, and one unit is about 0.028 m/s, hence the 0.02
        // tolerance.
        assertEquals(1.45f, t.speedMs, 0.02f)
    }

    @Test fun malformedLinesGiveUnknown() {
        // These cover a short or non-numeric TEL, a VER with two parts, a PTS with half a pair, an
        // empty REV, a non-numeric FIL size, and CHK lines whose hex has an odd length, disagrees
        // with the byte count, or is not hex.
        for (bad in listOf("", "   ", "HELLO", "TEL,1,2,3", "TEL,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,x",
                "VER,2,5", "PTS,0,1", "REV,", "FIL,abc,x.csv", "CHK,0,3,41424", "CHK,0,5,414243", "CHK,0,1,ZZ"))
            assertTrue(bad, Protocol.parse(bad) is Msg.Unknown)
    }

    @Test fun chunkDataWithNewlinesAndCommasComesBackWhole() {
        // The text holds CR, LF, commas and a two-byte UTF-8 character, so the chunk only comes
        // back whole if it is carried as hex and decoded as UTF-8.
        val text = "lat,lon,melyseg\n46.91,17.89,2.5\r\n;|é\n"
        val bytes = text.toByteArray(Charsets.UTF_8)
        // The and 0xFF mask turns each signed byte into 0..255, so negative bytes also format as
        // two hex digits.
        val hex = bytes.joinToString("") { "%02X".format(it.toInt() and 0xFF) }
        val m = Protocol.parse("CHK,256,${bytes.size},$hex") as Msg.MapFileChunk
        assertEquals(Msg.MapFileChunk(256, bytes.size, text), m)
    }

    @Test fun commandsAreSingleLines() {
        assertEquals("PTS,50,1\n", Protocol.getPoints(50, 1))
        assertEquals("SEL,3\n", Protocol.selectPoint(3))
        // The name goes last, so a comma in it survives; RadioStandIn reads it with a split limit
        // of 4.
        assertEquals("RD,512,256,a,b.csv\n", Protocol.fileRead("a,b.csv", 512, 256))
        for (c in listOf(Protocol.ping(), Protocol.getVersion(), Protocol.getSettings(), Protocol.fileList()))
            // Every command must end in exactly one newline, the line end that the radio splits
            // on.
            assertTrue(c.endsWith("\n") && c.count { it == '\n' } == 1)
    }
}
