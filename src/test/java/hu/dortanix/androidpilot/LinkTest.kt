/*
 * Checks BoatLink's dealings with the radio through MainActivity: the handshake's versions and
 * settings, remembering the USB device, sweeping the point slots and sweeping again on a new
 * revision, selecting a slot, and reading map files. Assertions look both at the link's fields and
 * at RadioStandIn.received, the radio's command lines in order, so each test checks what was sent
 * as well as what was understood.
 */
package hu.dortanix.androidpilot

import hu.dortanix.androidpilot.radio.RadioStandIn
import hu.dortanix.androidpilot.radio.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The link's jobs through MainActivity and BoatLink, with the radio's stand-in on the cable. */
@RunWith(RobolectricTestRunner::class)
class LinkTest : AppFixture() {

    @Test fun autoConnectsAndRemembersTheRadio() {
        start()
        connected()
        // FW_VERSION goes out as 2,5,1, and the link must show it as V2.5.1.
        assertEquals(listOf("V2.5.1", "1.4.0", RadioStandIn.SETTINGS), listOf(link.fwVersion, link.luaVersion, link.settings))
        assertTrue(link.deviceLabel.contains("${RadioStandIn.VID}/${RadioStandIn.PID}"))
        val store = AppStore(app)
        assertEquals(RadioStandIn.VID to RadioStandIn.PID, store.lastVid to store.lastPid)
        restart()
        connected()
    }

    @Test fun sweepsAllSlotsAndFollowsAPointSavedOnTheRadio() {
        start()
        connected()
        // The first eleven PTS commands sweep slots 0 to 50 five at a time; the last asks for one
        // slot, since 51 - 50 = 1, which keeps it inside the 51 slots.
        assertEquals((0..50 step 5).map { "PTS,$it,${minOf(5, 51 - it)}" }, radio.received.filter { it.startsWith("PTS") }.take(11))
        assertEquals(AppFixture.POINTS, link.points)
        // savePoint raises the revision and pushes SAV at once, so slot 7 must change without the
        // link asking for it.
        radio.savePoint(7, 469_120_000, 178_900_000)
        assertTrue(Screen.runUntil(2_000) { link.points[7] == (469_120_000 to 178_900_000) })
        // The new revision starts a new sweep of every slot.
        assertTrue(Screen.runUntil(8_000) { radio.received.count { it == "PTS,50,1" } == 2 })
    }

    @Test fun choosingASlotMakesItTheBoatsTarget() {
        start()
        connected()
        // RadioStandIn sends no reply to SEL; its later telemetry carries the selected slot and a
        // boat moving away from home, so bazisTavM rises above zero.
        link.chooseSlot(3)
        assertTrue(Screen.runUntil(3_000) { link.selectedSlot == 3 })
        assertTrue("SEL,3" in radio.received)
        assertTrue(Screen.runUntil(5_000) { (link.telemetry?.bazisTavM ?: 0) > 0 })
    }

    @Test fun downloadsAMapFileWholeInChunks() {
        val csv = (0 until 40).joinToString("\n", postfix = "\n") { "46.91$it,17.89$it,${it % 7}.5" }
        start(maps = mapOf("b.csv" to csv, "a.csv" to "lat,lon,melyseg\n"))
        connected()
        link.requestMapFiles()
        assertTrue(Screen.runUntil(3_000) { !link.mapListing })
        // The listing is sorted by name; a.csv holds a 15-character header plus its newline, which
        // is 16 bytes.
        assertEquals(listOf(BoatLink.MapFile("a.csv", 16), BoatLink.MapFile("b.csv", csv.length)), link.mapFiles)
        link.downloadMap("b.csv")
        assertTrue(Screen.runUntil(5_000) { link.mapCsv != null })
        assertEquals(csv, link.mapCsv)
        assertEquals("b.csv", link.mapCsvName)
        // More RD requests than length / 256 shows that the file came in several reads rather than
        // one.
        assertTrue(radio.received.count { it.startsWith("RD,") } > csv.length / 256)
    }

    @Test fun aMissingFileEndsTheDownloadWithAnError() {
        start()
        connected()
        // RadioStandIn answers RD for a missing file with ERR, so the download must end after 0
        // bytes with the error text kept as lastMessage.
        link.downloadMap("nincs.csv")
        assertTrue(Screen.runUntil(14_000) { link.mapError.isNotEmpty() })
        assertEquals("A fajl olvasasa megszakadt 0 byte utan.", link.mapError)
        assertEquals("Hiba: Nincs ilyen fajl: nincs.csv", link.lastMessage)
        assertEquals("", link.mapLoadingName)
    }
}
