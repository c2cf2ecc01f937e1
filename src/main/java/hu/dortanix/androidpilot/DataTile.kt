package hu.dortanix.androidpilot

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.ceil

/**
 * Adatkártya: ikon, felirat (halvány) és érték. A [tile] a panel méretéhez mért szövegarány
 * (1 = a nagy tabletes elrendezés). [egysoros] esetén a felirat és az érték egy sorba kerül.
 */
@Composable
fun DataTile(
    icon: ImageVector,
    label: String,
    value: String,
    tile: Float,
    modifier: Modifier = Modifier,
    valueColor: Color = TextHi,
    egysoros: Boolean = false,
) {
    val labelSize = ((if (egysoros) 10f else 11f) * tile).sp
    val valueSize = ((if (egysoros) 18f else 26f) * tile).sp
    Box(
        modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape((10 * tile).dp))
            .background(Panel)
            .padding(horizontal = (10 * tile).dp, vertical = (6 * tile).dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        if (egysoros) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, null, Modifier.size((16 * tile).dp), tint = TextLo)
                Spacer(Modifier.width((6 * tile).dp))
                Text(
                    label, Modifier.weight(1f), color = TextLo, fontSize = labelSize, lineHeight = labelSize * 1.2f,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width((6 * tile).dp))
                Text(
                    value, color = valueColor, fontSize = valueSize, lineHeight = valueSize * 1.2f,
                    fontWeight = FontWeight.Bold, maxLines = 1, softWrap = false,
                )
            }
        } else {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(icon, null, Modifier.size((18 * tile).dp), tint = TextLo)
                    Spacer(Modifier.width((6 * tile).dp))
                    Text(
                        label, color = TextLo, fontSize = labelSize, lineHeight = labelSize * 1.2f,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.height((4 * tile).dp))
                Text(
                    value, color = valueColor, fontSize = valueSize, lineHeight = valueSize * 1.2f,
                    fontWeight = FontWeight.Bold, maxLines = 1, softWrap = false,
                )
            }
        }
    }
}

/**
 * Állapotkártya: a felirat egy jelzőpöttyel; bekapcsolva (on) zölden világít, különben halvány.
 * [egysoros] esetén alacsonyabb, a kis kijelzők állapotsávjába.
 */
@Composable
fun StateCard(label: String, on: Boolean, tile: Float, modifier: Modifier = Modifier, egysoros: Boolean = false) {
    val shape = RoundedCornerShape((8 * tile).dp)
    val textSize = (13 * tile).sp
    Row(
        modifier
            .fillMaxHeight()
            .clip(shape)
            .background(if (on) Ok.copy(alpha = 0.18f) else Bg)
            .border((1.5f * tile).dp, if (on) Ok else TextLo.copy(alpha = 0.3f), shape)
            .padding(horizontal = (10 * tile).dp, vertical = ((if (egysoros) 3 else 6) * tile).dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size((10 * tile).dp).clip(CircleShape).background(if (on) Ok else TextLo.copy(alpha = 0.35f)))
        Spacer(Modifier.width((8 * tile).dp))
        Text(
            label, color = if (on) TextHi else TextLo, fontSize = textSize, lineHeight = textSize * 1.2f,
            fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Lemerült akku színe (a paletta nem ad pirosat; a mélységtérkép skálájának pirosa). */
private val BattLow = Color(0xFFD7263D)

/**
 * Akkufeszültség színe cellánként: 3,7 V/cellától Ok (zöld), 3,5 V/cellától Warn (sárga), alatta
 * piros. A cellaszámot a telemetria nem küldi; a feszültségből becsüljük (egy teli cella
 * legfeljebb 4,25 V), így a hajó 3 cellás (12,4 V) és a távirányító 2 cellás (7,8 V) akkuja is
 * a saját skáláján látszik.
 */
fun battColor(volts: Float): Color {
    val perCell = volts / ceil(volts / 4.25f).coerceAtLeast(1f)
    return when {
        perCell >= 3.7f -> Ok
        perCell >= 3.5f -> Warn
        else -> BattLow
    }
}
