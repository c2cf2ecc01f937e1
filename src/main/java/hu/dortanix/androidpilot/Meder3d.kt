/*
 * Lets the user pick a depth-survey .csv from the radio's SD card and view it in 3D. MapFilePicker
 * asks the BoatLink for the folder listing once and then only renders the link's state: listing,
 * download progress, error and the file list. When link.mapCsv turns non-null, it passes the text
 * to onOpen. Meder3dScreen hosts a WebView that loads the bundled meder3d.html, registers a
 * JavaScript interface and two clients, and shows a status box and a console-log dialog from
 * Compose state those clients receive. jsString quotes arbitrary text as a JavaScript string
 * literal.
 */
package hu.dortanix.androidpilot

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Terrain
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

/* ======================== Meder 3D – MAPS mappa + 3D megjelenítő ======================== */

val Bg = Color(0xFF0D1218)
/**
 * Package-level palette shared by both composables; Bg also fills the 3D screen behind the
 * WebView.
 */
val Panel = Color(0xFF19222D)
val Accent = Color(0xFF2E86FF)
val Ok = Color(0xFF2FBF6B)
val Warn = Color(0xFFE8B93B)
val TextHi = Color(0xFFEDF2F7)
val TextLo = Color(0xFF8FA0B2)

/**
 * Fájlválasztó: listázza a rádió SD-kártyájának /DORTANIX/MAPS mappáját, és a kiválasztott
 * .csv-t a soros kapcsolaton tölti le.
 */
@Composable
fun MapFilePicker(
    link: BoatLink,
    onOpen: (csv: String, name: String) -> Unit,
    onClose: () -> Unit,
) {
    // The Unit key makes this run once when the dialog enters composition, so recompositions
    // caused by progress updates do not send the listing request again.
    LaunchedEffect(Unit) { link.requestMapFiles() }

    // A non-empty name means a download is running. While it runs, the dialog cannot be dismissed,
    // the "Bezár" button is hidden, and the confirm slot offers cancel instead of refresh.
    val loading = link.mapLoadingName
    val files = link.mapFiles

    AlertDialog(
        onDismissRequest = { if (loading.isEmpty()) onClose() },
        confirmButton = {
            if (loading.isEmpty()) {
                TextButton(onClick = RequestMapFilesAction(link)) { Text("Frissít") }
            } else {
                TextButton(onClick = CancelMapDownloadAction(link)) { Text("Mégsem") }
            }
        },
        dismissButton = {
            if (loading.isEmpty()) TextButton(onClick = onClose) { Text("Bezár") }
        },
        title = { Text("Meder 3D – mappa rádióban", color = TextHi) },
        text = {
            Column(Modifier.heightIn(max = 420.dp)) {
                Text(
                    "A rádió SD-kártyáján a /DORTANIX/MAPS mappa tartalma. A fájl a soros kapcsolaton jön át, ezért nagyobb mérésnél eltart néhány másodpercig.",
                    color = TextLo, fontSize = 11.sp
                )
                Spacer(Modifier.height(8.dp))

                // The error line sits above whichever state branch follows, so it stays visible
                // during a retry.
                if (link.mapError.isNotEmpty()) {
                    Text(link.mapError, color = Warn, fontSize = 12.sp)
                    Spacer(Modifier.height(6.dp))
                }

                when {
                    // Branch order sets priority: an active download beats a running listing,
                    // which beats the empty-list message.
                    loading.isNotEmpty() -> {
                        // Letöltés folyamatban
                        Text("Betöltés: $loading", color = TextHi, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                        // The total comes from the listing entry with the same name. If no entry
                        // matches or its size is 0 or less, the indeterminate bar and a bare byte
                        // count are shown.
                        val item = files.firstOrNull { it.name == loading }
                        val total = item?.sizeBytes ?: 0
                        if (total > 0) {
                            LinearProgressIndicator(
                                progress = MapLoadedFraction(link, total),
                                modifier = Modifier.fillMaxWidth().height(10.dp).clip(RoundedCornerShape(5.dp)),
                                color = Ok
                            )
                            Spacer(Modifier.height(4.dp))
                            // Example: with sizeBytes 20480 and mapLoadedBytes 5120, this reads
                            // "5120 / 20480 byte".
                            Text("${link.mapLoadedBytes} / $total byte", color = TextLo, fontSize = 11.sp)
                        } else {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                            Spacer(Modifier.height(4.dp))
                            Text("${link.mapLoadedBytes} byte", color = TextLo, fontSize = 11.sp)
                        }
                    }
                    link.mapListing -> {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                            Text("Mappa olvasása...", color = TextLo, fontSize = 12.sp)
                        }
                    }
                    files.isEmpty() -> {
                        Text(
                            "Nem található .csv fájl.\n\nEllenőrizd, hogy a rádió SD-kártyáján létezik-e a\n/DORTANIX/MAPS mappa, és van-e benne .csv mérés.",
                            color = TextHi, fontSize = 13.sp
                        )
                    }
                    else -> {
                        // The scrolling column is bounded by the outer heightIn(max = 420.dp), so
                        // long listings scroll inside the dialog.
                        Column(Modifier.verticalScroll(rememberScrollState())) {
                            files.forEach { f ->
                                Row(
                                    Modifier.fillMaxWidth().padding(vertical = 3.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Icon(Icons.Filled.Terrain, null, Modifier.size(20.dp), tint = Accent)
                                    Spacer(Modifier.width(8.dp))
                                    Column(Modifier.weight(1f)) {
                                        Text(f.name, color = TextHi, fontSize = 14.sp)
                                        Text(fileSize(f.sizeBytes), color = TextLo, fontSize = 10.sp)
                                    }
                                    // Each row gets its own action built from this file entry; the
                                    // download itself is started through the link.
                                    Button(onClick = DownloadMapAction(link, f)) { Text("Megnyit") }
                                }
                                HorizontalDivider()
                            }
                        }
                    }
                }
            }
        }
    )

    // Ha a .csv megérkezett, továbblépünk a megjelenítőre
    val csv = link.mapCsv
    // Keyed on csv, so the effect reruns whenever the link publishes a new text and does nothing
    // while it is null. If mapCsvWithSpots() returns null, the raw csv is opened instead.
    LaunchedEffect(csv) {
        if (csv != null) {
            val w = link.mapCsvWithSpots()
            onOpen(w ?: csv, link.mapCsvName)
        }
    }
}

/** Fájlméret emberi formátumban. */
private fun fileSize(bytes: Int): String = when {
    // Examples: 0 gives "ismeretlen méret", 500 gives "500 byte", 1536 gives "1.5 KB", and 3145728
    // gives "3.0 MB". format uses the default locale, so the decimal mark can be a comma.
    bytes <= 0 -> "ismeretlen méret"
    bytes < 1024 -> "$bytes byte"
    bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024f)
    else -> "%.1f MB".format(bytes / (1024f * 1024f))
}

/**
 * A 3D megjelenítő – betölti az assets/meder3d.html oldalt, és a JS-hídon átadja neki a .csv szöveget.
 */
@Composable
fun Meder3dScreen(
    csv: String,
    title: String,
    onBack: () -> Unit,
) {
    // A megjelenítő állapota: kiírt üzenet és az oldal betöltöttsége.
    val status = remember { mutableStateOf("Megjelenítő indul...") }
    // loaded and status together drive the overlay box: it is shown while the page is not loaded
    // or while status holds text.
    val loaded = remember { mutableStateOf(false) }

    // Hibakereső napló: a böngésző JS-konzolüzenetei.
    val logs = remember { mutableStateListOf<String>() }
    val showLog = remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize().background(Bg)) {
        // AndroidView calls the factory only once, when the view is created. The csv, title and
        // onBack captured here therefore stay fixed for this WebView even if the parameters change
        // later.
        AndroidView(modifier = Modifier.fillMaxSize(), factory = { ctx ->
            WebView(ctx).apply {
                settings.apply {
                    // Scripts must be enabled for the page and the bridge object to run.
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    allowContentAccess = false
                    builtInZoomControls = false
                }
                // Painting the WebView dark before the page arrives avoids a light flash between
                // the Compose background and the page.
                setBackgroundColor(android.graphics.Color.parseColor("#0B1017"))
                // A JS-híd adja a .csv szöveget és a bezárást.
                addJavascriptInterface(
                    DortaNixBridge(CsvText(csv), WebViewPostAction(this, onBack)),
                    "DortaNixBridge"
                )
                settings.allowFileAccess = true
                // A JS-konzol üzeneteit a naplóba gyűjtjük.
                webChromeClient = ConsoleLogClient(logs)
                // Az oldal betöltése után a híd adja át a fájlt; az eredmény az állapotsorba kerül.
                webViewClient = PageFinishedClient(title, status, loaded)
                // The URL is loaded only after the interface and both clients are attached. An
                // object added with addJavascriptInterface becomes visible to pages loaded after
                // the call, so registering it earlier matters.
                loadUrl("file:///android_asset/meder3d.html")
            }
        })

        // Üzenetdoboz: betöltés közben, illetve ha van kiírandó állapot.
        if (!loaded.value || status.value.isNotEmpty()) {
            Column(
                Modifier
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Panel)
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The spinner shows only before loading completes; after that the box is purely a
                // message.
                if (!loaded.value) CircularProgressIndicator()
                Spacer(Modifier.height(10.dp))
                // An empty status while loading still shows the default start-up text.
                Text(
                    if (status.value.isEmpty()) "Megjelenítő indul..." else status.value,
                    color = TextHi, fontSize = 13.sp, fontFamily = FontFamily.Monospace
                )
                // The close and log buttons appear only when there is a message, for example an
                // error reported after loading.
                if (status.value.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Button(onClick = onBack) { Text("Bezár") }
                        OutlinedButton(onClick = { showLog.value = true }) {
                            // logs is a snapshot state list, so the count updates as console lines
                            // arrive.
                            Text("Napló (${logs.size})")
                        }
                    }
                }
            }
        }
    }

    // Hibakereső napló párbeszédablak.
    if (showLog.value) {
        // The dismiss request and the close button use the same HideLogAction on showLog.
        AlertDialog(
            onDismissRequest = HideLogAction(showLog),
            title = { Text("Napló") },
            text = {
                Column(
                    Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())
                ) {
                    // An empty log shows a placeholder so the dialog is not blank.
                    if (logs.isEmpty()) Text(
                        "Nincs üzenet.", color = TextLo, fontSize = 12.sp
                    )
                    logs.forEach { line ->
                        Text(
                            line, color = TextHi, fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace
                        )
                        HorizontalDivider()
                    }
                }
            },
            confirmButton = { TextButton(onClick = HideLogAction(showLog)) { Text("Bezár") } }
        )
    }
}

/**
 * JS-string literál biztonságos kódolása ('\\', '"', '\n', '\r' és '<' escape-elésével).
 */
fun jsString(s: String): String {
    val sb = StringBuilder("\"")
    for (c in s) when (c) {
        '\\' -> sb.append("\\\\")
        '"' -> sb.append("\\\"")
        '\n' -> sb.append("\\n")
        '\r' -> sb.append("\\r")
        '<' -> sb.append("\\u003c")
        else -> sb.append(c)
    }
    // The closing quote is added after the loop, so an empty input yields "".
    sb.append("\"")
    return sb.toString()
}
