/*
 * Database entity behind the replace-binding dialog, holding the keymap changer, trigger, old
 * chord and a document retainer.
 */
package fleet.plugins.keymap.frontend.dialog

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.plugins.keymap.frontend.JsonKeymapChanger
import noria.model.Trigger
import noria.ui.events.Chord

internal data class ReplaceBindingDialogEntity(override val eid: Int) : Entity {

  companion object : EntityType<ReplaceBindingDialogEntity>(ReplaceBindingDialogEntity::class, ::ReplaceBindingDialogEntity) {
    /**
     * Transient attributes hold live objects, while oldChord is stored through its serializer.
     */
    val KeymapChangerAttr = requiredTransient<JsonKeymapChanger>("keymapChanger")
    val TriggerAttr = requiredTransient<Trigger>("trigger")
    val OldChordAttr = requiredValue("oldChord", Chord.serializer())
    /**
     * CASCADE_DELETE_BY deletes this entity when the referenced retainer is deleted.
     */
    val DocumentRetainerAttr = requiredRef<Entity>("documentRetainer", RefFlags.CASCADE_DELETE_BY)
  }

  val keymapChanger: JsonKeymapChanger by KeymapChangerAttr

  val trigger: Trigger by TriggerAttr

  val oldChord: Chord by OldChordAttr

}
