package hu.dortanix.androidpilot

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay

/**
 * A képernyő gyökere: a műszerfal, fölötte a teljes képernyős szonár és a Meder 3D nézet, és a
 * párbeszédablakok, amíg a jelzőjük be van állítva. A műszerfal közben is összetételben marad,
 * így a panelek megtartják, amit gyűjtöttek.
 */
@Composable
fun App(link: BoatLink, gps: TabletGps) {
    val showPicker = remember { mutableStateOf(false) }
    val showMapFiles = remember { mutableStateOf(false) }
    val namesFor = remember { mutableStateOf<Int?>(null) }
    val sonarFull = remember { mutableStateOf(false) }
    /** (csv, név) a Meder 3D nézethez; null = nincs nyitva. */
    val map3d = remember { mutableStateOf<Pair<String, String>?>(null) }

    // Amíg a képernyő látszik, 2 s-onként újracsatlakozik; a demó léptetése minden bekapcsoláskor indul.
    LaunchedEffect(link) { AutoConnectLoop(link).run() }
    LaunchedEffect(link.demo) { DemoLoop(link).run() }

    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Accent, onPrimary = TextHi, background = Bg, surface = Panel, onSurface = TextHi, onBackground = TextHi,
        )
    ) {
        Surface(Modifier.fillMaxSize(), color = Bg) {
            Box(Modifier.fillMaxSize()) {
                AppMainContent(link, showPicker, showMapFiles, namesFor, sonarFull)
                if (sonarFull.value) SonarFullContent(link, sonarFull)
                map3d.value?.let { (csv, name) -> Meder3dScreen(csv, name, ClearMap3d(link, map3d)) }
            }
            if (showPicker.value) DevicePicker(link, gps, ClosePicker(showPicker))
            namesFor.value?.let { PointNamesDialog(link, it, ClearNamesFor(namesFor)) }
            if (showMapFiles.value) MapFilePicker(link, MapSelected(map3d, showMapFiles), CloseMapFiles(showMapFiles))
        }
    }
}

/**
 * link.live depends on the clock, which Compose does not observe: it is read again twice a second,
 * so that the panels show "-" once the radio's telemetry stops.
 */
@Composable
fun rememberLive(link: BoatLink): Boolean {
    val live = remember { mutableStateOf(link.live) }
    LaunchedEffect(link) {
        while (true) { live.value = link.live; delay(500) }
    }
    return live.value.let { link.live }
}
