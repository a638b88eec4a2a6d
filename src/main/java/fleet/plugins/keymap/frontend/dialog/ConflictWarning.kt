/*
 * Shows a single message under the shortcut being entered. An error about a binding that already
 * exists comes first and hides any conflict warning.
 */
package fleet.plugins.keymap.frontend.dialog

import fleet.frontend.icons.IconKeys
import noria.NoriaContext
import noria.StateCell
import noria.model.Action
import noria.model.Trigger

internal fun NoriaContext.ConflictWarning(
  alreadyBound: Boolean,
  conflictingBoundTriggers: Set<Trigger>,
  conflictingCharacterState: StateCell<String>,
  triggerToActions: Map<Trigger, List<Action>>,
) {
  if(alreadyBound) {
    message(IconKeys.error, "This shortcut is already bound to the selected action")
  }
  else {
    // twoPartsWarning builds the warning from the conflicting triggers, the current
    // conflicting-character text and the trigger-to-actions map; a null result means no message is
    // shown.
    twoPartsWarning(conflictingBoundTriggers, read(conflictingCharacterState), triggerToActions)
      ?.let { warning ->
        message(IconKeys.info, warning)
      }
  }
}
