package fleet.plugins.keymap.frontend

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

/**
 * Registers KeymapMarker so its document attribute exists in the database schema.
 */
object KeymapPluginEntityTypeProvider: EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<*>> {
    return listOf(KeymapMarker)
  }
}
