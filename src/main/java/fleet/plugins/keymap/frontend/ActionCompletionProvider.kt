/*
 * Offers each trigger ident from the first TriggerListEntity as a string completion item, whatever
 * the location, and emits an empty flow when no such entity exists.
 */
package fleet.plugins.keymap.frontend

import fleet.schema.common.api.toConfigZipper
import fleet.schema.frontend.api.ConfigSchemaCompletionItem
import fleet.schema.frontend.api.ConfigSchemaCompletionProvider
import fleet.schema.frontend.api.ConfigSchemaLocation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.serialization.builtins.serializer

object ActionCompletionProvider : ConfigSchemaCompletionProvider {
  override fun provideCompletion(location: ConfigSchemaLocation): Flow<ConfigSchemaCompletionItem> {
    // A null here, from a missing entity, falls through to emptyFlow below.
    val triggers = TriggerListEntity.all().firstOrNull()?.triggers

    // Completion items are ordered by their position in the trigger list
    return triggers?.mapIndexed { index, trigger ->
      ConfigSchemaCompletionItem.build {
        // Index is used directly as priority, so the third trigger gets priority 2.
        priority = index
        trigger.ident.toConfigZipper(String.serializer())
      }
    }?.asFlow() ?: emptyFlow()
  }
}
