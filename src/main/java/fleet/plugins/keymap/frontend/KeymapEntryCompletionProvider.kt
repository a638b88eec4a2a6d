/*
 * Builds keymap-entry completions lazily. For each trigger of the first trigger list entity, it
 * emits one item in list order whose insert text is a JSON object with "key" and "action" values,
 * prefilled with the trigger's current chord and ident. It emits nothing when there is no trigger
 * list, the list has no triggers, the keymap entity is absent or not single, or its shortcuts are
 * null.
 */
package fleet.plugins.keymap.frontend

import fleet.frontend.actions.allActions
import fleet.frontend.keymap.KeymapEntity
import fleet.schema.common.api.toConfigZipper
import fleet.schema.frontend.api.ConfigSchemaCompletionItem
import fleet.schema.frontend.api.ConfigSchemaCompletionProvider
import fleet.schema.frontend.api.ConfigSchemaLocation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object KeymapEntryCompletionProvider : ConfigSchemaCompletionProvider {
  override fun provideCompletion(location: ConfigSchemaLocation): Flow<ConfigSchemaCompletionItem> = flow {
    // this completion assumes that there is exactly one trigger list entity
    // render the complete list once, and make use of the presumed priority assigned for rendering
    val triggerListEntity = TriggerListEntity.all().firstOrNull() ?: return@flow
    val triggers = triggerListEntity.triggers ?: return@flow

    // Maps every shortcut and every identifier of each action to the actions that carry it, so
    // several actions can share one key.
    val availableTriggers = allActions().flatMap { action ->
      action.shortcuts.map { it to action } + (action.identifier to action)
    }.groupBy({ it.first }, { it.second })

    val shortcutsEntity = KeymapEntity.singleOrNull() ?: return@flow
    // When one trigger ident has several shortcuts, the later one replaces the earlier, so only
    // one chord per ident is shown.
    val shortcuts = shortcutsEntity.shortcuts?.associate { shortcut -> shortcut.trigger.ident to shortcut.chord } ?: return@flow

    triggers.forEachIndexed { index, trigger ->
      val actions = availableTriggers[trigger]
      val key = shortcuts[trigger.ident]
      val item = ConfigSchemaCompletionItem.build {
        typeText = actions?.let { it.joinToString { action -> action.defaultPresentation.name } }
        presentableText = trigger.ident + (key?.let { " (${it.presentableText()})" } ?: "")
        priority = index

        // With no bound chord, the key value becomes an empty snippet.
        val keyRepresentable = key?.toKeymapRepresentation() ?: ""
        val zipper = JsonObject(mapOf(
          "key" to JsonPrimitive(""),
          "action" to JsonPrimitive(trigger.ident)
        )).toConfigZipper(null)

        val keyZipper = zipper.childAt(0).replaceChildAt(1, SnippetZipper(true, keyRepresentable))
        val actionZipper = zipper.childAt(1).replaceChildAt(1, SnippetZipper(true, trigger.ident))

        // The comment is the first matching action's name written as a line comment, or empty when
        // no action matches.
        zipper.setComment(actions?.firstOrNull()?.defaultPresentation?.name?.let { "// \"$it\"" } ?: "")
          .replaceChildAt(0, keyZipper)
          .replaceChildAt(1, actionZipper)
      }
      emit(item)
    }
  }
}
