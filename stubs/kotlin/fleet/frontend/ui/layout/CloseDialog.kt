// Stand-in for the host editor's API, for the keymap plug-in: the action closing the open dialog.
package fleet.frontend.ui.layout

import noria.model.ActionId

val closeDialogAction = ActionId("dialog/close")
