/*
 * Draws the status panel: the selected target slot with its stored name, the boat's state text,
 * and the base-point and bypass-point cards below them. Every size is scaled by one factor, tile,
 * taken from the panel's measured size. Tapping anywhere on the panel calls onNames.
 */
package hu.dortanix.androidpilot

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min

/**
 * Állapotpanel: a kiválasztott cél (slot és neve), a hajó állapota, alatta a bázis- és a
 * kerülőpont állapotkártyája. Koppintásra a pontnevek párbeszédablaka nyílik (onNames).
 */
@Composable
fun StatusPanel(link: BoatLink, kicsi: Boolean, onNames: () -> Unit) {
    // Read once per composition and used for both the "#slot" label and the name lookup, so the
    // two always agree.
    val slot = link.selectedSlot
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(10.dp))
            .background(Panel)
            .clickable(onClick = onNames)
    ) {
        // A nagy tabletes elrendezés ~470 × 100 dp-s dobozához mérve.
        val tile = min(maxWidth / 470.dp, maxHeight / 100.dp)
        // Fonts scale with tile. A 470 × 50 dp box gives tile = min(1, 0.5) = 0.5, which makes big
        // 8 sp and small 5.5 sp. Line heights are set to 1.2 × the font size to match.
        val small = (11 * tile).sp
        val big = (16 * tile).sp
        val state = (13 * tile).sp
        // Padding scales with the same factor, so the layout keeps its proportions at every size.
        Column(Modifier.fillMaxSize().padding(horizontal = (10 * tile).dp, vertical = (8 * tile).dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("CÉLPONT", color = TextLo, fontSize = small, lineHeight = small * 1.2f, maxLines = 1)
                Spacer(Modifier.width((8 * tile).dp))
                Text("#$slot", color = Accent, fontSize = big, lineHeight = big * 1.2f, fontWeight = FontWeight.Bold, maxLines = 1)
                Spacer(Modifier.width((6 * tile).dp))
                // The name and the state text each get weight 1f. They split the width left after
                // the fixed labels equally and are cut with an ellipsis.
                Text(
                    link.store.nameOf(slot), Modifier.weight(1f), color = TextHi, fontSize = big, lineHeight = big * 1.2f,
                    fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width((6 * tile).dp))
                // A missing boat state shows "-".
                Text(
                    link.boatState?.text ?: "-", Modifier.weight(1f), color = TextHi, fontSize = state,
                    lineHeight = state * 1.2f, textAlign = TextAlign.End, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height((6 * tile).dp))
            // This row takes all the height left below the header. The two cards sit side by side
            // with scaled spacing.
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy((6 * tile).dp)) {
                // Both cards are built from link.points on every recomposition, with the base card
                // on the left and the bypass card on the right.
                with(BasePointStateCard(link.points, tile, kicsi)) { invoke() }
                with(BypassPointStateCard(link.points, tile, kicsi)) { invoke() }
            }
        }
    }
}
