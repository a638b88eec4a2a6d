package fleet.plugins.keymap.frontend

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

/**
 * Registers KeymapMarker and KeymapTabEntity so their attributes exist in the database schema.
 */
object KeymapPluginEntityTypeProvider: EntityTypeProvider {
  override val entityTypes: List<EntityType<*>>
    get() = listOf(KeymapMarker, KeymapTabEntity)
}
