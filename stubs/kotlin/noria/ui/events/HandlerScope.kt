// Stand-in for the host editor's API, for the keymap plug-in: the scope event and click handlers run in.
package noria.ui.events

import fleet.compose.theme.currentActionContext
import noria.Node
import noria.ReadScope
import noria.model.ActionContext

abstract class HandlerScope : ReadScope() {
  abstract val actionContext: ActionContext
}

fun handlerScope(node: Node? = null): HandlerScope = object : HandlerScope() {
  override val actionContext = currentActionContext(node)
}
