package fleet.plugins.keymap.frontend.dialog

import noria.model.CommonTrigger
import noria.model.performAction
import noria.ui.events.Chord
import noria.ui.events.HandlerScope

/**
 * Returns a click handler that first passes the captured chord to actionOnSave, then performs
 * ConfirmDialog through the handler's action context.
 */
internal fun SaveChordOnClick(actionOnSave: (Chord) -> Unit, currentChord: Chord): (HandlerScope) -> Unit = {
  actionOnSave(currentChord)
  it.actionContext.performAction(CommonTrigger.ConfirmDialog)
}
