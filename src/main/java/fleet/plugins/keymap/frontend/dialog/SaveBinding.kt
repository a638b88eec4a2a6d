package fleet.plugins.keymap.frontend.dialog

import fleet.frontend.layout.DialogEntity
import noria.ui.events.Chord

/**
 * Suspends while the dialog's keymap changer binds the chord to the trigger stored on the same
 * entity.
 */
internal suspend fun saveBinding(dialog: DialogEntity<AddBindingDialogEntity>, chord: Chord) {
  val keymapChanger = dialog.userEntity.keymapChanger
  keymapChanger.addBinding(chord, dialog.userEntity.trigger)
}
