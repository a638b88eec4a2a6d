/*
 * Creates the entity for a replace-binding dialog, set up the same way as the add dialog over a
 * new empty local document. It also stores an old chord.
 */
package fleet.plugins.keymap.frontend.dialog

import andel.text.Text
import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.document.DocumentRetainer
import fleet.frontend.navigation.createLocalDocument
import fleet.kernel.cascadeDelete
import fleet.plugins.keymap.frontend.JsonKeymapChanger
import noria.model.CommonTrigger
import noria.ui.events.Chord

internal fun ChangeScope.createNewReplaceBindingDialog(): ReplaceBindingDialogEntity {
  val keymapDoc = createLocalDocument(Text.fromString(""))
  return new(ReplaceBindingDialogEntity) {
    it[ReplaceBindingDialogEntity.KeymapChangerAttr] = JsonKeymapChanger(keymapDoc)
    it[ReplaceBindingDialogEntity.TriggerAttr] = CommonTrigger.ConfirmDialog
    // The old chord is parsed from the keymap text "enter", and getOrThrow throws if the parse
    // fails.
    it[ReplaceBindingDialogEntity.OldChordAttr] = Chord.fromKeymapRepresentation("enter").getOrThrow()
    it[ReplaceBindingDialogEntity.DocumentRetainerAttr] = DocumentRetainer(keymapDoc)
  }.also { cascadeDelete(it, keymapDoc) }
}
