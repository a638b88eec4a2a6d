package fleet.plugins.keymap.frontend.dialog

import fleet.frontend.layout.DialogEntity
import fleet.frontend.navigation.RenderOptions
import noria.NoriaContext

/**
 * Renders the add-binding dialog for the entity by calling addBindingDialog; options is not used.
 */
internal fun NoriaContext.RenderAddBindingDialog(entity: DialogEntity<AddBindingDialogEntity>, options: RenderOptions) {
  addBindingDialog(entity)
}
