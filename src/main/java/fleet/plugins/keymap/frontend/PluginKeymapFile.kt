/*
 * Entity for a keymap that a plug-in registers: it holds the keymap's id, its KeymapFile, a
 * presentable name and the FleetKeymapEntity it stands for, all four required.
 */
package fleet.plugins.keymap.frontend

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.frontend.keymap.FleetKeymapEntity
import fleet.frontend.keymap.KeymapId
import kotlinx.serialization.builtins.serializer

data class PluginKeymapFile(override val eid: EID) : Entity {
  companion object : EntityType<PluginKeymapFile>(PluginKeymapFile::class, ::PluginKeymapFile) {
    /**
     * Looked up by id: PluginKeymapCollector makes one file per registered keymap.
     */
    val idAttr = requiredTransient<KeymapId>("id")

    val keymapFileAttr = requiredRef<KeymapFile>("keymapFile")

    /**
     * Only id and keymapFile have property delegates here; the name and the linked
     * FleetKeymapEntity are read through their attributes.
     */
    val presentableNameAttr = requiredValue("presentableName", String.serializer())

    val correspondingFleetKeymapEntityAttr = requiredRef<FleetKeymapEntity>("correspondingFleetKeymapEntity")
  }

  val id by idAttr
  val keymapFile by keymapFileAttr
}
