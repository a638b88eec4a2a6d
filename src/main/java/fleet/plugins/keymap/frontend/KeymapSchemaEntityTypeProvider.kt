/*
 * Registers TriggerListEntity with the database schema so collectTriggers can create and update
 * it.
 */
package fleet.plugins.keymap.frontend

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object KeymapSchemaEntityTypeProvider: EntityTypeProvider {
  override val entityTypes: List<EntityType<*>>
    get() = listOf(TriggerListEntity)
}
