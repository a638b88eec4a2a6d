package fleet.plugins.keymap.frontend

import fleet.compose.theme.components.MenuItem
import noria.NoriaContext
import noria.model.ActionContext
import noria.model.Trigger
import noria.ui.events.Chord

internal class BindingContextMenuBuilder(
  private val keymapChanger: JsonKeymapChanger,
  private val keymapTab: KeymapTabEntity,
  private val trigger: Trigger,
  private val chords: List<Chord>,
  private val userChangesTriggerSet: Set<Trigger>
) : (NoriaContext, ActionContext) -> List<MenuItem> {
  /**
   * Reset is enabled only for triggers the user has changed. The retainer is read from the tab
   * each time the menu is built.
   */
  override fun invoke(context: NoriaContext, actionContext: ActionContext): List<MenuItem> {
    return context.bindingContextMenuItems(
      keymapChanger = keymapChanger,
      documentRetainer = keymapTab.documentRetainer,
      trigger = trigger,
      chords = chords,
      enableReset = trigger in userChangesTriggerSet
    )
  }
}
