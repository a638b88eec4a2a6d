package fleet.plugins.keymap.frontend.dialog

import fleet.frontend.layout.DialogEntity
import fleet.frontend.navigation.RenderOptions
import noria.NoriaContext

/**
 * Renders the replace-binding dialog for the entity by calling replaceBindingDialog; options is
 * not used.
 */
internal fun NoriaContext.RenderReplaceBindingDialog(entity: DialogEntity<ReplaceBindingDialogEntity>, options: RenderOptions) {
  replaceBindingDialog(entity)
}
