/*
 * Opens the add-shortcut dialog for a trigger inside a kernel change, giving it the keymap changer
 * and a retainer wrapping the document.
 */
package fleet.plugins.keymap.frontend.dialog

import fleet.common.document.DocumentEntity
import fleet.common.document.DocumentRetainer
import fleet.kernel.change
import fleet.plugins.keymap.frontend.JsonKeymapChanger
import noria.model.Trigger

internal suspend fun registerAddShortcutChange(
  document: DocumentEntity,
  targetTrigger: Trigger,
  changer: JsonKeymapChanger,
) = change {
  showAddShortcutDialog(
    changer = changer,
    changingTrigger = targetTrigger,
    retainer = DocumentRetainer(document),
  )
}
