// Stand-in for the host editor's API, for the keymap plug-in: actions a node offers to the focused chain.
package fleet.compose.foundation

import androidx.compose.ui.Modifier
import noria.model.Action

class ContextActions(val actions: List<Action>)

fun Modifier.contextActions(vararg actions: Action) = then(ContextActions(actions.toList()))
