/*
 * Wraps a keymap list cell in a context menu. The visible content comes from keymapListCell, and
 * the menu lambda builds bindingContextMenuItems from the row's trigger and chords. The cell and
 * the menu both read the same constructor values, and the chords list is passed to both.
 */
package fleet.plugins.keymap.frontend

import fleet.compose.theme.components.withMenu
import noria.NoriaContext
import noria.model.Action
import noria.model.Trigger
import noria.ui.components.list.ListItemOpts
import noria.ui.events.Chord

internal class KeymapItemMenu(
    private val keymapChanger: JsonKeymapChanger,
    private val keymapTab: KeymapTabEntity,
    private val trigger: Trigger,
    private val chords: List<Chord>,
    private val userChangesTriggerSet: Set<Trigger>,
    private val opts: ListItemOpts,
    private val tooltipString: String,
    private val searchType: SearchType,
    private val item: TriggerItem,
    private val triggerToActions: Map<Trigger, List<Action>>
) {
    /**
     * Passes opts.isCursor as cursor so withMenu knows whether this row holds the list cursor. The
     * menu is given as a lambda, so its items are built when withMenu invokes it rather than here.
     */
    fun NoriaContext.render() {
        // enableReset is true only when the trigger is in userChangesTriggerSet.
        withMenu(
            menu = {
                bindingContextMenuItems(
                    keymapChanger = keymapChanger,
                    documentRetainer = keymapTab.documentRetainer,
                    trigger = trigger,
                    chords = chords,
                    enableReset = trigger in userChangesTriggerSet
                )
            },
            cursor = opts.isCursor,
            content = {
                keymapListCell(
                    tooltipString = tooltipString,
                    opts = opts,
                    searchType = searchType,
                    item = item,
                    triggerToActions = triggerToActions,
                    chords = chords
                )
            }
        )
    }
}
