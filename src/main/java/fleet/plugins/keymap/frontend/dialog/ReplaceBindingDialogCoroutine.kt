/*
 * Rebinds the dialog's trigger from its stored old chord to the given chord, using the dialog's
 * keymap changer.
 */
package fleet.plugins.keymap.frontend.dialog

import fleet.frontend.layout.DialogEntity
import noria.ui.events.Chord

internal suspend fun replaceBindingDialogCoroutine(
  dialog: DialogEntity<ReplaceBindingDialogEntity>,
  chord: Chord,
) {
  dialog.userEntity.keymapChanger.replaceBinding(
    dialog.userEntity.oldChord,
    chord,
    dialog.userEntity.trigger,
  )
}
