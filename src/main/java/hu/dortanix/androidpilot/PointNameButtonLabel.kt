package hu.dortanix.androidpilot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** A pont-gomb felirata: ház (H) és kikötő (K) félkövéren, a név nélküli, nem kiválasztott pontok halványan. */
internal class PointNameButtonLabel(private val s: Int, private val has: Boolean, private val selected: MutableState<Int>) {
    @Composable
    fun invoke(scope: RowScope) {
        // Slots 0 and 50 get letter labels; every other slot shows its number.
        val label = when (s) { 0 -> "H"; 50 -> "K"; else -> "$s" }
        val weight = if (s == 0 || s == 50) FontWeight.Bold else FontWeight.Normal
        // The selected slot stays bright even when it has no name.
        Text(label, color = if (!has && s != selected.value) TextLo else TextHi, fontSize = 13.sp, fontWeight = weight)
    }
}
