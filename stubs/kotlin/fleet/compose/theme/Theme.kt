// Stand-in for the host editor's API, for the keymap plug-in: the theme and action context collection.
package fleet.compose.theme

import androidx.compose.ui.Modifier
import androidx.compose.ui.all
import fleet.compose.foundation.ContextActions
import fleet.frontend.icons.IconKeys
import fleet.frontend.layout.lastFocusedWindow
import noria.Node
import noria.model.ActionContext
import noria.model.ThemeKey

/** The window's context, offering the context actions of [node] and its ancestors (innermost first). */
fun currentActionContext(node: Node? = null, modifier: Modifier = Modifier) = ActionContext(
  lastFocusedWindow(), (listOf(modifier) + node?.chain().orEmpty().map { it.modifier }).flatMap { it.all<ContextActions>() }.flatMap { it.actions },
)

/** Holds the action context of the node whose modifier collected it. */
class ActionContextCollector {
  var context: ActionContext? = null
}

object theme {
  operator fun <T> get(key: ThemeKey<T>): T = key.value
  object Icons { val warning = IconKeys.warning }
}
