/*
 * True for a plugin keymap that no PluginKeymapFile points to yet through its corresponding-keymap
 * attribute.
 */
package fleet.plugins.keymap.frontend

import com.jetbrains.rhizomedb.entityOnNonUniqueAttribute
import fleet.frontend.keymap.FleetKeymapEntity

@Suppress("DEPRECATION")
object UnregisteredKeymapFilter : (FleetKeymapEntity) -> Boolean {
  override fun invoke(fleetKeymap: FleetKeymapEntity): Boolean =
    entityOnNonUniqueAttribute(PluginKeymapFile.correspondingFleetKeymapEntityAttr, fleetKeymap) == null
}
