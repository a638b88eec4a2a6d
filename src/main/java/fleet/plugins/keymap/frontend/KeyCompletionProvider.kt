/*
 * Builds chord completions as one flow: each modifier name from BindingDaemonProvider, typed
 * "modifier", then each key name Input reports, typed "key", with each item's priority set to its
 * position in that combined list.
 */
package fleet.plugins.keymap.frontend

import fleet.schema.common.api.toConfigZipper
import fleet.schema.frontend.api.ConfigSchemaCompletionItem
import fleet.schema.frontend.api.ConfigSchemaCompletionProvider
import fleet.schema.frontend.api.ConfigSchemaLocation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.serialization.builtins.serializer
import noria.ui.events.Input

/**
 * Completes a chord's names: the modifiers BindingDaemonProvider knows, then the host's key names.
 */
object KeyCompletionProvider : ConfigSchemaCompletionProvider {
  override fun provideCompletion(location: ConfigSchemaLocation): Flow<ConfigSchemaCompletionItem> {
    val names = BindingDaemonProvider.modifierIdentifiers.map { it to "modifier" } + Input.keyNames().map { it to "key" }
    return names.mapIndexed { index, (name, kind) ->
      ConfigSchemaCompletionItem.build {
        typeText = kind
        // Modifiers take indices 0 to m-1 and keys continue from m, so with 3 modifiers the first
        // key gets priority 3.
        priority = index
        name.toConfigZipper(String.serializer())
      }
    }.asFlow()
  }
}
