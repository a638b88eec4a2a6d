/*
 * Handles a list selection by opening a shortcut dialog for the first selected trigger, passing
 * along the chords currently bound to it. The dialog is started through pluginScope.changeAsync,
 * and every path returns STOP so the event never propagates.
 */
package fleet.plugins.keymap.frontend

import fleet.frontend.keymap.KeymapBinding
import fleet.kernel.plugins.PluginScope
import noria.model.Propagate
import noria.model.Trigger
import noria.ui.events.HandlerScope

internal class ListModelHandler(
  private val triggerToKeymapBindings: Map<Trigger, List<KeymapBinding>>,
  private val pluginScope: PluginScope,
  private val keymapTab: KeymapTabEntity,
  private val keymapChanger: JsonKeymapChanger,
) : (HandlerScope, List<TriggerItem>) -> Propagate {
  override fun invoke(handlerScope: HandlerScope, items: List<TriggerItem>): Propagate {
    val selectedItem = items.firstOrNull()
    val targetTrigger = selectedItem?.trigger
    // An empty selection, or a trigger with no bindings, yields an empty chord list.
    val chords = triggerToKeymapBindings[targetTrigger]?.map(KeymapBinding::chord) ?: emptyList()
    targetTrigger?.let {
      pluginScope.changeAsync(ShowShortcutDialogAction(keymapTab, chords, keymapChanger, targetTrigger))
    }

    return Propagate.STOP
  }
}
