package fleet.plugins.keymap.frontend

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import noria.model.Trigger

/**
 * The key-boundable triggers in the host's order; collectTriggers keeps a single one.
 */
data class TriggerListEntity(override val eid: EID) : Entity {
  companion object : EntityType<TriggerListEntity>(TriggerListEntity::class, ::TriggerListEntity) {
    val triggersAttr = requiredTransient<Collection<Trigger>>("triggers")
  }

  val triggers by triggersAttr
}
