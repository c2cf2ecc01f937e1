package hu.dortanix.androidpilot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector

// SKELETON: to be replaced by the real files
@Composable fun TopBar(link: BoatLink, onPicker: () -> Unit, onMapFiles: () -> Unit) {}
@Composable fun MapPanel(link: BoatLink) {}
@Composable fun StatusPanel(link: BoatLink, kicsi: Boolean, onNames: () -> Unit) {}
@Composable fun DataPanel(link: BoatLink, kicsi: Boolean) {}
@Composable fun CompassPanel(link: BoatLink) {}
@Composable fun SonarPanel(link: BoatLink, onFull: () -> Unit) {}
@Composable fun SonarFullScreen(link: BoatLink, onClose: () -> Unit) {}
@Composable fun DepthMapPanel(link: BoatLink) {}
@Composable fun DataTile(icon: ImageVector, label: String, value: String, tile: Float, modifier: Modifier = Modifier, valueColor: Color = TextHi, egysoros: Boolean = false) {}
@Composable fun StateCard(label: String, on: Boolean, tile: Float, modifier: Modifier = Modifier, egysoros: Boolean = false) {}
fun battColor(volts: Float): Color = Ok
fun drawWater(canvas: DrawScope, w: Float, h: Float) {}
fun niceStep(x: Float): Float = x
fun drawText(canvas: DrawScope, text: String, x: Float, y: Float, size: Float, color: Color) {}
fun drawTextCentered(canvas: DrawScope, text: String, x: Float, y: Float, size: Float, color: Color) {}
fun dashedLine(canvas: DrawScope, x1: Float, y1: Float, x2: Float, y2: Float, color: Color) {}
fun drawSpot(canvas: DrawScope, x: Float, y: Float, slot: Int, selected: Boolean, hasName: Boolean, name: String) {}
fun drawHouse(canvas: DrawScope, x: Float, y: Float, selected: Boolean) {}
fun drawBoatShape(canvas: DrawScope, x: Float, y: Float, angle: Float, label: String = "", scale: Float = 1f) {}
@Composable fun DevicePicker(link: BoatLink, gps: TabletGps, onClose: () -> Unit) {}
@Composable fun PointNamesDialog(link: BoatLink, slot: Int, onClose: () -> Unit) {}
