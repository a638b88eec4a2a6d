/*
 * Exposes the three keymap-loading entity types for database registration, and the getter builds a
 * new list on each access.
 */
package fleet.plugins.keymap.frontend

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

@Suppress("DEPRECATION")
object KeymapLoadingEntityTypeProvider : EntityTypeProvider {
  @Suppress("RawType")
  override val entityTypes: List<EntityType<*>>
    get() = listOf(
      KeymapFile,
      PluginKeymapFile,
      KeymapUserChanges,
    )
}
