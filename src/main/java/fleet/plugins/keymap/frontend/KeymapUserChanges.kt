package fleet.plugins.keymap.frontend

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

/**
 * The user layer's changes of the last keymap build; ApplyKeymapChanges keeps a single one.
 */
data class KeymapUserChanges(override val eid: EID) : Entity {
  companion object : EntityType<KeymapUserChanges>(KeymapUserChanges::class, ::KeymapUserChanges) {
    val changesAttr = requiredTransient<List<KeymapChange>>("changes")
  }

  val changes by changesAttr
}
