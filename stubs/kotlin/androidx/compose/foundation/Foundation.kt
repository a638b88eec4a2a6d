// Stand-in for the host editor's API, for the keymap plug-in: focus groups.
package androidx.compose.foundation

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.Focusable

fun Modifier.focusGroup() = then(Focusable)
