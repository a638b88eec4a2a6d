/*
 * Declares a database entity for an add-binding dialog, storing its keymap changer and trigger as
 * required transient values, plus a required reference to a retainer entity.
 */
package fleet.plugins.keymap.frontend.dialog

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags

import fleet.plugins.keymap.frontend.JsonKeymapChanger

import noria.model.Trigger

data class AddBindingDialogEntity(override val eid: EID) : Entity {
  val keymapChanger: JsonKeymapChanger by AddBindingDialogEntity.KeymapChangerAttr
  val trigger: Trigger by AddBindingDialogEntity.TriggerAttr

  companion object : EntityType<AddBindingDialogEntity>(AddBindingDialogEntity::class, ::AddBindingDialogEntity) {
    val KeymapChangerAttr = requiredTransient<JsonKeymapChanger>("keymapChanger")

    val TriggerAttr = requiredTransient<Trigger>("trigger")

    /**
     * With CASCADE_DELETE_BY, deleting the retainer entity also deletes this dialog entity, so the
     * dialog cannot outlive it.
     */
    val DocumentRetainerAttr =
      requiredRef<Entity>("documentRetainer",
                  RefFlags.CASCADE_DELETE_BY)
  }
}
