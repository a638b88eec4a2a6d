// Stand-in for the host editor's API, for the keymap plug-in: the help actions' ids.
package fleet.frontend.ui.help

import noria.model.ActionId

enum class HelpActionId(val id: ActionId) {
  ShowKeymapPDF(ActionId("help/show-keymap-pdf"))
}
