// Stand-in for the host editor's API, for the keymap plug-in: focus requests and focusability.
package androidx.compose.ui.focus

import androidx.compose.ui.Modifier
import noria.ui.Screen

/** Marks a node that can take focus. */
object Focusable

class FocusRequester {
  internal var path: String? = null
  fun requestFocus() { Screen.focusPath = path }
}

class FocusProperties { var canFocus = false }

fun Modifier.focusProperties(f: FocusProperties.() -> Unit) = if (FocusProperties().apply(f).canFocus) then(Focusable) else this
fun Modifier.focusRequester(r: FocusRequester) = then(r).then(Focusable)
