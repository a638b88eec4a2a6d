// Stand-in for the host editor's API, for the keymap plug-in: clickable and focus groups.
package androidx.compose.foundation

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.Focusable
import noria.ui.events.HandlerScope

class Clickable(val enabled: Boolean, val onClick: HandlerScope.() -> Unit)

fun Modifier.clickable(enabled: Boolean = true, onClick: HandlerScope.() -> Unit) = then(Clickable(enabled, onClick))
fun Modifier.focusGroup() = then(Focusable)
