/*
 * For each matched plugin keymap, creates a keymap file entity and a plugin record that links that
 * file to the keymap, then loads the file. Both entities come from a single change, and the load
 * starts only after that change has returned the record.
 */
package fleet.plugins.keymap.frontend

import fleet.frontend.keymap.FleetKeymapEntity
import fleet.frontend.keymap.KeymapEntity
import fleet.kernel.change
import fleet.kernel.rete.Match
import kotlinx.coroutines.flow.FlowCollector

@Suppress("DEPRECATION")
object PluginKeymapCollector : FlowCollector<Match<FleetKeymapEntity>> {
  override suspend fun emit(value: Match<FleetKeymapEntity>) {
    val keymap = value.value
    KeymapEntity.log.debug { "Creating the KeymapFile for a keymap `${keymap.id}` provided by plugin" }

    val file = change {
      val keymapFile = new(KeymapFile) {
        // The file starts with no user changes, and its loader and source are copied from the
        // plugin keymap.
        it[KeymapFile.changesAttr] = emptyList()
        it[KeymapFile.keymapLoaderAttr] = keymap.loader
        it[KeymapFile.sourceAttr] = keymap.source
      }

      new(PluginKeymapFile) {
        it[PluginKeymapFile.idAttr] = keymap.id
        it[PluginKeymapFile.keymapFileAttr] = keymapFile
        it[PluginKeymapFile.presentableNameAttr] = keymap.presentableName
        it[PluginKeymapFile.correspondingFleetKeymapEntityAttr] = keymap
      }
    }

    file.load()
  }
}
