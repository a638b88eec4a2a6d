/*
 * Action ids for the keymap tab, each wrapped as an ActionId.
 */
package fleet.plugins.keymap.frontend

import noria.model.ActionId

internal enum class KeymapTabActionIds(id: String) {
  OpenKeymapFile("open-keymap"),
  ClearInput("keymap-editor/clear-input")
  ;

  val id = ActionId(id)
}
