// Stand-in for the host editor's API, for the keymap plug-in: registered actions and the host's own actions.
package fleet.frontend.actions

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.ui.help.HelpActionId
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Host
import noria.model.Action
import noria.model.ActionBuilder
import noria.model.ActionContext
import noria.model.ActionId
import noria.model.CommonTrigger
import noria.model.Presenter
import noria.model.Trigger
import noria.model.buildAction

data class ActionEntity(override val eid: EID) : Entity {
  val identifier: ActionId by identifierAttr
  val shortcuts: Set<CommonTrigger> by shortcutsAttr
  val action: Action by actionAttr

  companion object : EntityType<ActionEntity>(ActionEntity::class, ::ActionEntity) {
    val identifierAttr = requiredTransient<ActionId>("identifier")
    val shortcutsAttr = requiredTransient<Set<CommonTrigger>>("shortcuts")
    val actionAttr = requiredTransient<Action>("action")
  }
}

class ActionsContribution(val actions: List<Action>)
class ReportedActionsContribution(val ids: List<ActionId>)

class ActionsScope {
  internal val actions = mutableListOf<Action>()

  fun action(id: ActionId, name: String, body: ActionBuilder.() -> Presenter) {
    actions += buildAction(id, name, body)
  }
}

fun ContributionScope.actions(body: ActionsScope.() -> Unit) {
  contributions += ActionsContribution(ActionsScope().apply(body).actions)
}

/** Action ids a plug-in uses without registering them here (so they can be bound). */
fun ContributionScope.reportedActions(ids: () -> List<ActionId>) {
  contributions += ReportedActionsContribution(ids())
}

val ActionContext.windowEntity: WindowEntity get() = window

fun allActions(): List<Action> = ActionEntity.all().map { it.action }

/** Every CommonTrigger, then every registered or reported ActionId. */
fun keyBoundableTriggers(): List<Trigger> =
  CommonTrigger.entries + (ActionEntity.all().map { it.identifier } +
    Host.contributions.filterIsInstance<ReportedActionsContribution>().flatMap { it.ids }).distinct()

/** Turns the `actions {}` contributions into ActionEntity rows. */
suspend fun createActionEntities(contributions: List<Any>) = change {
  contributions.filterIsInstance<ActionsContribution>().flatMap { it.actions }.forEach { a ->
    ActionEntity.new {
      it[ActionEntity.identifierAttr] = a.identifier
      it[ActionEntity.shortcutsAttr] = a.shortcuts
      it[ActionEntity.actionAttr] = a
    }
  }
}

/** The host's own actions; the edit ones answer the CommonTrigger of the same name. */
fun registerHostActions(scope: ContributionScope) = scope.actions {
  for (name in listOf("copy", "paste", "cut", "undo", "redo", "select-all", "find", "replace", "save",
                      "goto-action", "goto-file", "close-tab")) {
    val common = CommonTrigger.entries.find { it.id == name }
    val id = if (common != null) "edit/$name" else name
    action(ActionId(id), name.split('-').joinToString(" ") { it.replaceFirstChar(Char::uppercase) }) {
      common?.let { shortcut(it) }
      perform { println("performed $id") }
    }
  }
  action(HelpActionId.ShowKeymapPDF.id, "Keymap Reference") {
    perform { println("the keymap reference (PDF) would open now") }
  }
}

/** Runs the action with that identifier, or the one answering the CommonTrigger with that id. */
suspend fun runActionCommand(id: String) {
  val trigger = CommonTrigger.entries.find { it.id == id } ?: ActionId(id)
  val action = allActions().find { it.answers(trigger) } ?: throw IllegalArgumentException("no action `$id`")
  action.perform(ActionContext(lastFocusedWindow()))
}
