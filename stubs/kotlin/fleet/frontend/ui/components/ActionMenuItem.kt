// Stand-in for the host editor's API, for the keymap plug-in: a menu item performing a registered action.
package fleet.frontend.ui.components

import fleet.compose.theme.ActionContextCollector
import fleet.compose.theme.components.MenuItem
import fleet.frontend.actions.ActionEntity
import noria.model.ActionId
import noria.model.performAction

/** Named after the action; disabled while no such action is registered; performed in the collected context. */
fun actionMenuItem(actionId: ActionId, collector: ActionContextCollector): MenuItem {
  val entity = ActionEntity.all().find { it.identifier == actionId }
  return MenuItem.Action(entity?.action?.defaultPresentation?.name ?: actionId.id, entity != null) {
    (collector.context ?: actionContext).performAction(actionId)
  }
}
