/*
 * Reads the current mapping from each trigger to the list of actions it runs.
 */
package fleet.plugins.keymap.frontend.dialog

import fleet.plugins.keymap.frontend.triggerToActions
import noria.NoriaContext
import noria.model.Action
import noria.model.Trigger

@Suppress("unused")
private fun TriggerToActionsMemo(scope: NoriaContext): Map<Trigger, List<Action>> =
  triggerToActions()
