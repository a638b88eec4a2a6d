// Stand-in for the host editor's API, for the keymap plug-in: triggers, actions and performing them.
package noria.model

import fleet.frontend.actions.allActions
import fleet.frontend.layout.WindowEntity
import fleet.kernel.HostLoop
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

sealed interface Trigger {
  val id: String
}

/** Triggers that several actions may answer to, depending on where focus is. */
enum class CommonTrigger(override val id: String) : Trigger {
  Cancel("cancel"), ConfirmDialog("confirm-dialog"), FocusNext("focus-next"),
  Copy("copy"), Paste("paste"), Cut("cut"), Undo("undo"), Redo("redo"), SelectAll("select-all"),
}

data class ActionId(override val id: String) : Trigger {
  override fun toString() = id
}

enum class Propagate { STOP, CONTINUE }

class Presentation(val name: String)

class Action(
  val identifier: ActionId,
  val defaultPresentation: Presentation,
  val shortcuts: Set<CommonTrigger>,
  val perform: suspend (ActionContext) -> Unit,
) {
  fun answers(trigger: Trigger): Boolean = trigger == identifier || trigger in shortcuts
}

/** What a built action does. */
class Presenter(val perform: suspend (ActionContext) -> Unit)

class PerformScope(val actionContext: ActionContext)

class ActionBuilder {
  internal val shortcuts = mutableSetOf<CommonTrigger>()

  fun shortcut(trigger: CommonTrigger) {
    shortcuts += trigger
  }

  fun callback(f: (PerformScope) -> Unit): Presenter = Presenter { f(PerformScope(it)) }
  fun perform(f: suspend (ActionContext) -> Unit): Presenter = Presenter(f)
}

fun buildAction(id: ActionId, name: String, body: ActionBuilder.() -> Presenter): Action =
  ActionBuilder().let { b -> b.body().let { Action(id, Presentation(name), b.shortcuts.toSet(), it.perform) } }

/** [contextActions]: the focused component's own actions (innermost first), asked before the registered ones. */
class ActionContext(val window: WindowEntity, val contextActions: List<Action> = emptyList())

/** Performs (on the host loop, starting at once) the first action answering [trigger]; false when none does. */
fun ActionContext.performAction(trigger: Trigger): Boolean {
  val action = (contextActions + allActions()).firstOrNull { it.answers(trigger) } ?: return false
  HostLoop.scope.launch(start = CoroutineStart.UNDISPATCHED) { action.perform(this@performAction) }
  return true
}
