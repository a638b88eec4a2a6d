// Stand-in for the host editor's API, for the keymap plug-in: the top dialog frame (sizes are not drawn).
package fleet.compose.theme.layout

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

fun Modifier.topDialog(width: Dp): Modifier = this
