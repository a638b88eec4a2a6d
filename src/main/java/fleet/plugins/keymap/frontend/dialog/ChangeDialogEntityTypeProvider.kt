/*
 * Lists the add-binding and replace-binding dialog entity types so the database can register them.
 */
package fleet.plugins.keymap.frontend.dialog

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object ChangeDialogEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>>
    get() = listOf(AddBindingDialogEntity, ReplaceBindingDialogEntity)
}
