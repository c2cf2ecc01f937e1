/*
 * Shows slots 0 to 50 as a grid of buttons and edits the name of whichever slot is selected. The
 * grid and the editor share two pieces of state. sel holds the selected slot, and text holds the
 * name being edited. Selecting a slot resets text from link.store, so unsaved edits are dropped.
 * Edits stay local until Mentés writes them. Alapértelmezett clears the stored name, and the lower
 * row either sends the slot as the target through link.chooseSlot or starts a rescan. None of
 * these buttons closes the dialog; only onClose does.
 */
package hu.dortanix.androidpilot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Pontok elnevezése: a 0..50 slot rácsa (H = Hazapont, K = Kerülőpont), a kiválasztott pont
 * nevének szerkesztése, célnak választása és a pontok újraolvasása.
 */
@Composable
fun PointNamesDialog(link: BoatLink, slot: Int, onClose: () -> Unit) {
    // Starts at the slot the dialog was opened for; later changes of slot do not move it.
    val sel: MutableState<Int> = remember { mutableStateOf(slot) }
    // Holds 51 entries. The list is remembered so the key, span and content-type helpers below get
    // the same instance on every recomposition. It is typed List<Any?> so it can be handed to
    // those helpers.
    val slots: List<Any?> = remember { (0..50).toList() }
    // Reset from the store whenever another slot is selected.
    val text = remember(sel.value) { mutableStateOf(link.store.names[sel.value] ?: "") }

    // Tapping outside the dialog and pressing Bezár both call onClose, so there is no separate
    // dismiss path.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = onClose) { Text("Bezár") }
        },
        title = { Text("Pontok elnevezése", color = TextHi) },
        text = {
            Column {
                // Adaptive cells fit as many columns of at least 52 dp as the width allows. With 4
                // dp spacing, a 280 dp width gives (280 + 4) / (52 + 4) = 5 columns. The fixed 240
                // dp height means the 51 buttons scroll inside the grid.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(52.dp),
                    modifier = Modifier.fillMaxWidth().height(240.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    val keyOf = PointNameItemKey({ it }, slots)
                    // Every slot takes one cell. PointNameNoContentType returns null for every
                    // item, so all buttons share one content type.
                    items(
                        count = slots.size,
                        // The grid wants a non-null key; every slot maps to its own number.
                        key = { i -> keyOf(i) ?: i },
                        span = PointNameGridSpan({ _, _ -> GridItemSpan(1) }, slots),
                        contentType = PointNameContentType(PointNameNoContentType, slots),
                    ) { i ->
                        val s = slots[i] as Int
                        // The fill colour reads sel.value, so a change of selection recolours the
                        // grid: Accent for the selected slot, Bg for all others.
                        Button(
                            onClick = PointNameSelect(s, sel),
                            modifier = Modifier.height(36.dp),
                            contentPadding = PaddingValues(0.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (s == sel.value) Accent else Bg
                            ),
                        ) { PointNameButtonLabel(s, link.store.hasName(s), sel).invoke(this) }
                    }
                }

                Spacer(Modifier.height(10.dp))
                // This line shows the stored name through nameOf, not the unsaved field text, so
                // it only changes after Mentés or Alapértelmezett.
                Text(
                    "Kiválasztott pont (${sel.value}): ${link.store.nameOf(sel.value)}",
                    color = TextHi, fontSize = 14.sp
                )
                Spacer(Modifier.height(6.dp))
                // The placeholder shows the slot's default name while the field is empty.
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { text.value = it },
                    label = { Text("Név") },
                    placeholder = { Text(AppStore.defaultName(sel.value)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Text("Üres név: visszaáll az alapértelmezett.", color = TextLo, fontSize = 11.sp)
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Saves the field text exactly as typed. What an empty text does is left to
                    // setName.
                    Button(onClick = { link.store.setName(sel.value, text.value) }) { Text("Mentés") }
                    // The field is emptied by hand because text is only reset from the store when
                    // sel changes, and sel does not change here.
                    OutlinedButton(onClick = {
                        link.store.clearName(sel.value)
                        text.value = ""
                    }) { Text("Alapértelmezett") }
                }
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Sends the selected slot as the target and leaves the dialog open.
                    Button(
                        onClick = { link.chooseSlot(sel.value) },
                        colors = ButtonDefaults.buttonColors(containerColor = Ok)
                    ) { Text("Legyen ez a cél") }
                    OutlinedButton(onClick = PointNameRescan(link)) { Text("Pontok újraolvasása") }
                }
            }
        }
    )
}
