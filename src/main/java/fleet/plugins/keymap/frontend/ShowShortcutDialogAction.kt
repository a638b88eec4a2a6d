/*
 * Runs inside a change scope to open the dialog that changes one trigger's shortcut. It picks the
 * add or the replace dialog from the chords it was given, and passes both dialogs the tab's
 * document retainer, which is read when the action runs.
 */
package fleet.plugins.keymap.frontend

import com.jetbrains.rhizomedb.ChangeScope
import fleet.plugins.keymap.frontend.dialog.showAddShortcutDialog
import fleet.plugins.keymap.frontend.dialog.showReplaceShortcutDialog
import noria.model.Trigger
import noria.ui.events.Chord

internal class ShowShortcutDialogAction(
  private val keymapTab: KeymapTabEntity,
  private val chords: List<Chord>,
  private val keymapChanger: JsonKeymapChanger,
  private val targetTrigger: Trigger,
) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    val retainer = keymapTab.documentRetainer
    // Only the first bound chord is offered for replacement; without one a new shortcut is added
    val chord = chords.firstOrNull()
    // For example, chords [A, B] open the replace dialog for A, while an empty list opens the add
    // dialog.
    if (chord == null) {
      changeScope.showAddShortcutDialog(
        changer = keymapChanger,
        changingTrigger = targetTrigger,
        retainer = retainer
      )
    }
    else {
      changeScope.showReplaceShortcutDialog(
        changer = keymapChanger,
        changingTrigger = targetTrigger,
        replacingKey = chord,
        retainer = retainer
      )
    }
  }

}
