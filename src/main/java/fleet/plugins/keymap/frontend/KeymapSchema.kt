/*
 * Defines the keymap JSON schema and keeps the stored trigger list current. collectTriggers
 * mirrors the query of key-boundable triggers into one TriggerListEntity. keymapDescriptor
 * describes a top-level "keymap" list of entries whose fields are tagged with the ConfigSchema
 * kinds that the completion and daemon providers attach to.
 */
package fleet.plugins.keymap.frontend

import fleet.frontend.actions.keyBoundableTriggers
import fleet.kernel.change
import fleet.kernel.rete.collect
import fleet.kernel.rete.query
import fleet.schema.protocol.ConfigSchema
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.listSerialDescriptor
import noria.model.ActionId
import noria.model.CommonTrigger
import noria.model.Trigger

// Keeps the single TriggerListEntity in sync with the currently key-boundable triggers.
suspend fun collectTriggers() {
  query { keyBoundableTriggers() }.collect { overridableTriggers ->
    change {
      // Creates the entity with an empty set on the first emission, then overwrites its triggers
      // on every emission.
      val triggerList = TriggerListEntity.singleOrNull()
                        ?: new(TriggerListEntity) { it[TriggerListEntity.triggersAttr] = emptySet() }
      set(triggerList, TriggerListEntity.triggersAttr, overridableTriggers)
    }
  }
}

@OptIn(ExperimentalSerializationApi::class)
val keymapDescriptor: SerialDescriptor by lazy {
  val bindingDescriptor = buildClassSerialDescriptor("KeymapEntry") {
    annotations = listOf(ConfigSchema(KeymapEntryKind::class))
    // The four platform-key fields are optional. The action field below is required.
    setOf("key", "mac", "win", "linux").forEach { key ->
      element(key, String.serializer().descriptor, isOptional = true, annotations = listOf(ConfigSchema(BindingKind::class)))
    }
    element("action", String.serializer().descriptor, annotations = listOf(ConfigSchema(ActionKind::class)))
  }
  buildClassSerialDescriptor("Keymap") {
    element("keymap", listSerialDescriptor(bindingDescriptor))
  }
}

/**
 * Both trigger kinds expose their string id.
 */
internal val Trigger.ident get() = when (this) {
  is CommonTrigger -> this.id
  is ActionId -> this.id
}
