// Stand-in for the host editor's API, for the keymap plug-in: tooltips on a modifier.
package fleet.compose.theme.components.modifiers

import androidx.compose.ui.Modifier

class Tooltip(val text: String)

fun Modifier.tooltip(text: String) = then(Tooltip(text))
