// Stand-in for the host editor's API, for the keymap plug-in: the goto panel's items and their context actions.
package fleet.frontend.ui.gotoPanel

import fleet.compose.theme.currentActionContext
import fleet.frontend.actions.ActionEntity
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Host
import noria.model.ActionContext
import noria.model.ActionId
import noria.model.CommonTrigger

sealed interface GotoActionItem {
  data class Action(val identifiers: List<ActionId>, val aliases: List<CommonTrigger>) : GotoActionItem
}

class GotoContextAction(val f: suspend (ActionContext, GotoActionItem.Action) -> Unit)

fun ContributionScope.gotoContextAction(f: suspend (ActionContext, GotoActionItem.Action) -> Unit) {
  contributions += GotoContextAction(f)
}

/** The console's `goto <action-id>`: runs every goto context action on the panel's item for that action. */
suspend fun gotoCommand(actionId: String) {
  val action = ActionEntity.all().find { it.identifier.id == actionId } ?: throw IllegalArgumentException("no action `$actionId`")
  val item = GotoActionItem.Action(listOf(action.identifier), action.shortcuts.toList())
  Host.contributions.filterIsInstance<GotoContextAction>().forEach { it.f(currentActionContext(), item) }
}
