/*
 * Marks a config primitive as an error when its text, ignoring a leading minus, is not a known
 * trigger ident, and highlights the whole string.
 */
package fleet.plugins.keymap.frontend

import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.map
import fleet.kernel.rete.queryOf
import fleet.schema.common.api.ConfigZipper
import fleet.schema.frontend.api.ConfigSchemaDaemon
import fleet.schema.frontend.api.ConfigSchemaDaemonProvider
import fleet.schema.frontend.api.ConfigSchemaLocation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import noria.model.Trigger

object ActionDaemonProvider : ConfigSchemaDaemonProvider {
  override fun subscribe(zip: ConfigZipper): Flow<List<ConfigSchemaDaemon>> {
    // This cast throws unless the zipper is a Primitive.
    val content = (zip as ConfigZipper.Primitive).content
    // With no entity the set is empty, so every value gets flagged.
    val knownTriggers: Collection<Trigger> = TriggerListEntity.all().firstOrNull()?.triggers ?: emptyList()
    return queryOf(knownTriggers).map { it.map(Trigger::ident).toSet() }.asValuesFlow().map { triggers ->
      when {
        // Example: "-save" is checked as "save"; only one leading minus is removed.
        content.removePrefix("-") in triggers -> emptyList()
        else ->
          listOf(ConfigSchemaDaemon.Highlight(ConfigSchemaLocation.Range(zip, 0, content.length), ConfigSchemaDaemon.Highlight.Severity.Error, "Unknown action: $content"))
      }
    }
  }
}
