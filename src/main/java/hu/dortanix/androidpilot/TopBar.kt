/*
 * Lays out the top bar from left to right: logo and app version, then the connection status, which
 * takes all spare width, then the live-data dot, the DEMO / ÉLŐ switch, and the device picker and
 * Meder 3D buttons. The bar only reads link state and hands taps to callbacks. The mode switch is
 * the exception: it goes through two remembered ModeSwitchDemoToggle instances, one per half. Each
 * half wires the same instance to both touch and semantics clicks.
 */
package hu.dortanix.androidpilot

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Terrain
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Felső sáv: logó és verzió, a kapcsolat állapota (eszköz, firmware, híd), friss-e az adat,
 * a DEMO / ÉLŐ kapcsoló, az eszközválasztó és a Meder 3D gombja.
 */
@Composable
fun TopBar(link: BoatLink, onPicker: () -> Unit, onMapFiles: () -> Unit) {
    // This one value drives both the dot's colour and its "Friss adat" / "Nincs adat" label.
    val live = rememberLive(link)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Panel)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(painterResource(R.drawable.dortanix_logo), contentDescription = "DortaNix", modifier = Modifier.size(36.dp))
        Spacer(Modifier.width(8.dp))
        Column {
            Text("AndroidPilot", color = TextHi, fontSize = 15.sp, lineHeight = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            // Shows the version string from AppVersion.NAME under the app name.
            Text(AppVersion.NAME, color = TextLo, fontSize = 11.sp, lineHeight = 14.sp, maxLines = 1)
        }
        Spacer(Modifier.width(16.dp))

        // Kapcsolat: állapotszöveg, alatta eszköz, firmware és híd verziója.
        Column(Modifier.weight(1f)) {
            // A single line with an ellipsis, so a long status never pushes the controls on the
            // right out of the bar.
            Text(
                link.statusText, color = TextHi, fontSize = 13.sp, lineHeight = 17.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Row {
                // fill = false lets the device label take no more than the width that is left. It
                // is ellipsized first, so the FW and Lua labels keep their full text.
                Text(
                    link.deviceLabel, Modifier.weight(1f, fill = false), color = TextLo, fontSize = 11.sp,
                    lineHeight = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(10.dp))
                Text("FW: ${link.fwVersion}", color = TextLo, fontSize = 11.sp, lineHeight = 14.sp, maxLines = 1)
                Spacer(Modifier.width(10.dp))
                Text("Lua: ${link.luaVersion}", color = TextLo, fontSize = 11.sp, lineHeight = 14.sp, maxLines = 1)
            }
        }
        Spacer(Modifier.width(10.dp))

        // Friss adat jelző (link.live).
        Box(Modifier.size(10.dp).clip(CircleShape).background(if (live) Ok else TextLo.copy(alpha = 0.5f)))
        Spacer(Modifier.width(6.dp))
        // The colours match the dot: Ok while data is fresh, TextLo otherwise.
        Text(if (live) "Friss adat" else "Nincs adat", color = if (live) Ok else TextLo, fontSize = 12.sp, maxLines = 1)
        Spacer(Modifier.width(12.dp))

        // DEMO / ÉLŐ kapcsoló: a két fél koppintása a ModeSwitchDemoToggle-on át megy.
        val toDemo = remember(link) { ModeSwitchDemoToggle(link, true) }
        // Both toggles are remembered per link. ModeHalf keys its pointerInput on the toggle
        // instance, so a new instance on each recomposition would restart the tap detector.
        val toLive = remember(link) { ModeSwitchDemoToggle(link, false) }
        val shape = RoundedCornerShape(8.dp)
        // The clip rounds the two halves' fills to the same shape as the border.
        Row(Modifier.clip(shape).border(1.dp, TextLo.copy(alpha = 0.5f), shape)) {
            // Exactly one half is active, because one gets link.demo and the other gets its
            // negation.
            ModeHalf("DEMO", link.demo, Warn, toDemo)
            ModeHalf("ÉLŐ", !link.demo, Ok, toLive)
        }
        Spacer(Modifier.width(12.dp))

        // Opens the device picker through onPicker; the bar itself does nothing else on this tap.
        OutlinedButton(onClick = onPicker, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)) {
            Icon(Icons.Filled.Usb, null, Modifier.size(18.dp), tint = TextHi)
            Spacer(Modifier.width(6.dp))
            Text("Eszköz", color = TextHi, fontSize = 13.sp)
        }
        Spacer(Modifier.width(8.dp))
        // Opens the map file list through onMapFiles.
        Button(onClick = onMapFiles, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)) {
            Icon(Icons.Filled.Terrain, null, Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text("Meder 3D", fontSize = 13.sp)
        }
    }
}

/** A módkapcsoló egyik fele; az aktív fél a saját színével kitöltve. */
@Composable
private fun ModeHalf(label: String, active: Boolean, color: Color, toggle: ModeSwitchDemoToggle) {
    // The background is drawn before the padding, so the active colour fills the whole half,
    // padding included.
    Box(
        Modifier
            .background(if (active) color else Color.Transparent)
            .pointerInput(toggle) { detectTapGestures(onTap = toggle) }
            // A szemantikai koppintás (akadálymentesítés, tesztek) ugyanazt az osztályt hívja.
            .semantics(mergeDescendants = true) {
                role = Role.Button
                selected = active
                // The semantic click has no position, so it passes Offset.Zero to the same toggle
                // the tap detector uses. Returning true reports the action as handled.
                onClick { toggle(Offset.Zero); true }
            }
            .padding(horizontal = 14.dp, vertical = 7.dp),
    ) {
        // Active text uses Bg so it stays readable on the coloured fill.
        Text(label, color = if (active) Bg else TextLo, fontSize = 13.sp, lineHeight = 16.sp, fontWeight = FontWeight.Bold)
    }
}
