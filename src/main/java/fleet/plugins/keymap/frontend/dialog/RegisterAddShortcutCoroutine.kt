/*
 * Starts adding a shortcut for an action chosen in the goto panel: it picks one target trigger,
 * closes the current dialog, then opens the add-shortcut dialog.
 */
package fleet.plugins.keymap.frontend.dialog

import fleet.common.document.DocumentEntity
import fleet.frontend.ui.gotoPanel.GotoActionItem
import fleet.frontend.ui.layout.closeDialogAction
import fleet.plugins.keymap.frontend.JsonKeymapChanger
import noria.model.ActionContext
import noria.model.ActionId
import noria.model.CommonTrigger
import noria.model.Trigger
import noria.model.performAction

internal suspend fun ActionContext.registerAddShortcutCoroutine(
  document: DocumentEntity,
  action: GotoActionItem.Action,
) {
  val changer = JsonKeymapChanger(document)
  // singleOrNull gives null for zero or several entries, so an ambiguous action needs exactly one
  // alias.
  val identifierOrNull: ActionId? = action.identifiers.singleOrNull()
  val aliasOrNull: CommonTrigger? = action.aliases.singleOrNull()
  // An alias takes precedence over the action identifier
  val targetTrigger: Trigger? = aliasOrNull ?: identifierOrNull
  // Without a target the current dialog stays open and nothing changes.
  if (targetTrigger != null) {
    performAction(closeDialogAction)
    registerAddShortcutChange(document, targetTrigger, changer)
  }
}
