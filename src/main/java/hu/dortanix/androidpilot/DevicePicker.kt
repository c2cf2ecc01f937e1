/*
 * Shows a scrollable dialog for choosing the USB link. Each visible device is listed with its
 * description, a candidate tag when it also appears in link.candidates(), and a connect button.
 * Below the list come the link's connection counters, the tablet's GPS fix and the last received
 * raw lines. Every action calls the link directly; only the close paths call onClose, so the
 * caller decides when the dialog disappears.
 */
package hu.dortanix.androidpilot

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * USB eszközválasztó: a látható USB eszközök leírása, csatlakozás egy kiválasztottra, a megjegyzett
 * modem elfelejtése, lecsatlakozás, és a kapcsolat hibakereső állapota.
 */
@Composable
fun DevicePicker(link: BoatLink, gps: TabletGps, onClose: () -> Unit) {
    // The lists are read when the dialog composes; reopening the dialog reads them again.
    val devices = link.allDevices()
    // The candidate tag below is a plain membership test against this list, so devices are matched
    // by equality with the entries from allDevices().
    val cands = link.candidates()

    // Tapping outside and the Bezár button both only call onClose; the dialog keeps no visibility
    // state of its own.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = onClose) { Text("Bezár") }
        },
        dismissButton = {
            Row {
                // Forgetting the modem and disconnecting do not call onClose, so the dialog stays
                // open after either.
                TextButton(onClick = { link.forgetDevice() }) { Text("Modem elfelejtése") }
                TextButton(onClick = { link.disconnect() }) { Text("Lecsatlakozás") }
            }
        },
        title = { Text("USB eszközök", color = TextHi) },
        text = {
            Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState())) {
                Text("AndroidPilot ${AppVersion.NAME}", color = TextHi, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(AppVersion.NOTES, color = TextLo, fontSize = 11.sp)
                Spacer(Modifier.height(8.dp))
                HorizontalDivider()
                Spacer(Modifier.height(8.dp))

                // With no devices only this message appears, and the loop below then adds nothing.
                if (devices.isEmpty()) {
                    Text("Nincs USB eszköz", color = TextHi, fontSize = 13.sp)
                }
                devices.forEach { d ->
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) gives the description the width the button column leaves, so
                        // a long description wraps instead of pushing the button off the row.
                        Text(
                            link.describe(d), color = TextHi, fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f)
                        )
                        Spacer(Modifier.width(8.dp))
                        Column(horizontalAlignment = Alignment.End) {
                            // A bulk IN+OUT pair makes the device a candidate for auto-connect.
                            if (d in cands) Text("jelölt", color = Ok, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            // Connecting is offered for every listed device, not only for
                            // candidates.
                            Button(onClick = { link.connect(d) }) { Text("Csatlakozás") }
                        }
                    }
                    HorizontalDivider()
                }

                Spacer(Modifier.height(8.dp))
                Text("Kapcsolat", color = TextHi, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // The colour follows link.connected alone, green when true and Warn otherwise,
                // whatever statusText says.
                Text("Állapot: ${link.statusText}", color = if (link.connected) Ok else Warn, fontSize = 12.sp)
                Text("Eszköz: ${link.deviceLabel}", color = TextHi, fontSize = 12.sp)
                Text("Firmware: ${link.fwVersion}   Lua híd: ${link.luaVersion}", color = TextHi, fontSize = 12.sp)
                // An empty settings list prints "-"; otherwise the entries are joined with commas.
                Text(
                    "Beállítások: ${if (link.settings.isEmpty()) "-" else link.settings.joinToString(", ")}",
                    color = TextHi, fontSize = 12.sp
                )
                Text(
                    "Telemetria: ${link.teleFrames}   Pontcsomag: ${link.pointFrames}   " +
                        "RX sor: ${link.rxLines}   hibás: ${link.rxBad}",
                    color = TextLo, fontSize = 12.sp
                )
                Text(
                    "Pont lapozás: ${link.pointSweeps}   revízió: ${link.pointRevision}",
                    color = TextLo, fontSize = 12.sp
                )
                Text(
                    "Utolsó üzenet: ${link.lastMessage.ifEmpty { "-" }}",
                    color = TextLo, fontSize = 12.sp
                )
                // Locale.US keeps a dot as the decimal separator on any device locale; coordinates
                // print with six decimals only when gps.valid is true.
                Text(
                    if (gps.valid) "Tablet GPS: %.6f, %.6f".format(Locale.US, gps.lat, gps.lon)
                    else "Tablet GPS: nincs helyzet",
                    color = TextHi, fontSize = 12.sp
                )

                Spacer(Modifier.height(8.dp))
                Text("Utolsó fogadott sorok", color = TextHi, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // lastRaw is not observable by itself; rxLines, read above, changes with every line.
                val raw = link.lastRaw
                // An empty lastRaw shows a single "-"; otherwise each stored line is printed in a
                // small monospace font.
                if (raw.isEmpty()) Text("-", color = TextLo, fontSize = 11.sp)
                raw.forEach { line ->
                    Text(line, color = TextLo, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                }
            }
        }
    )
}
