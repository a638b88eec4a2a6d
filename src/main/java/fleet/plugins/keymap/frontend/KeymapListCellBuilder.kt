/*
 * Holds everything one keymap list row needs, and when invoked in a Noria context draws that row
 * through keymapListCell.
 */
package fleet.plugins.keymap.frontend

import noria.NoriaContext
import noria.model.Action
import noria.model.Trigger
import noria.ui.components.list.ListItemOpts
import noria.ui.events.Chord

internal class KeymapListCellBuilder(
  private val tooltipString: String,
  private val opts: ListItemOpts,
  private val searchType: SearchType,
  private val item: TriggerItem?,
  private val triggerToActions: Map<Trigger, List<Action>>,
  private val chords: List<Chord>
) : (NoriaContext) -> Unit {
  override fun invoke(context: NoriaContext) {
    // The item is asserted non-null here, so a builder made with a null item throws when it is
    // invoked.
    context.keymapListCell(
      tooltipString = tooltipString,
      opts = opts,
      searchType = searchType,
      item = item!!,
      triggerToActions = triggerToActions,
      chords = chords,
    )
  }
}
