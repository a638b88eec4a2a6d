package fleet.plugins.keymap.frontend.dialog

import fleet.frontend.layout.DialogEntity
import fleet.kernel.plugins.PluginScope
import noria.ui.events.HandlerScope

/**
 * Returns a click handler that ignores its scope and schedules DeleteDialog through changeAsync.
 */
internal fun PluginScope.DeleteDialogOnClick(dialog: DialogEntity<*>): (HandlerScope) -> Unit = {
  changeAsync(DeleteDialog(dialog))
}
