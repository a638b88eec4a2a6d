/*
 * Creates the database entity for an add-binding dialog, backed by a new empty local document. A
 * JsonKeymapChanger edits that document, and a DocumentRetainer holds on to it. cascadeDelete
 * links the document to the new entity.
 */
package fleet.plugins.keymap.frontend.dialog

import andel.text.Text
import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.document.DocumentRetainer
import fleet.frontend.navigation.createLocalDocument
import fleet.kernel.cascadeDelete
import fleet.plugins.keymap.frontend.JsonKeymapChanger
import noria.model.CommonTrigger

internal fun ChangeScope.createNewAddBindingDialog(): AddBindingDialogEntity {
  val keymapDoc = createLocalDocument(Text.fromString(""))
  return new(AddBindingDialogEntity) {
    it[AddBindingDialogEntity.KeymapChangerAttr] = JsonKeymapChanger(keymapDoc)
    // The trigger starts as CommonTrigger.ConfirmDialog; saveBinding later binds the chord to
    // whatever trigger the entity holds.
    it[AddBindingDialogEntity.TriggerAttr] = CommonTrigger.ConfirmDialog
    it[AddBindingDialogEntity.DocumentRetainerAttr] = DocumentRetainer(keymapDoc)
  }.also { cascadeDelete(it, keymapDoc) }
}
