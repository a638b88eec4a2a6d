// Stand-in for the host editor's API, for the keymap plug-in: the keymap model, its views and console hooks.
package fleet.frontend.keymap

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.ProtocolPath
import fleet.frontend.actions.ActionEntity
import fleet.kernel.change
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import java.nio.file.Path
import kotlin.io.path.readText
import kotlinx.serialization.Serializable
import noria.model.ActionContext
import noria.model.Trigger
import noria.model.performAction
import noria.ui.events.Chord

data class KeymapBinding(val chord: Chord, val trigger: Trigger, val source: KeymapSource)

@Serializable
enum class KeymapSource { DEFAULT, PLUGIN_NEW, PLUGIN_DIFF, USER }

enum class KeymapOS { MACOS, WINDOWS, LINUX }

@Serializable
data class KeymapId(val id: String)

/** A source of keymap text; null when there is none. */
fun interface KeymapLoader {
  suspend fun load(): String?
}

suspend fun readContent(loader: KeymapLoader): String? = loader.load()

/** The host's one keymap: the bindings it dispatches chords by. */
data class KeymapEntity(override val eid: EID) : Entity {
  val shortcuts: List<KeymapBinding> by shortcutsAttr

  companion object : EntityType<KeymapEntity>(KeymapEntity::class, ::KeymapEntity) {
    val shortcutsAttr = requiredTransient<List<KeymapBinding>>("shortcuts")
    val log: KLogger = KLoggers.logger(KeymapEntity::class)
  }
}

/** A keymap another plug-in registers: a whole one (PLUGIN_NEW) or changes to the current one (PLUGIN_DIFF). */
data class FleetKeymapEntity(override val eid: EID) : Entity {
  val id: KeymapId by idAttr
  val presentableName: String by presentableNameAttr
  val loader: KeymapLoader by loaderAttr
  val source: KeymapSource by sourceAttr

  companion object : EntityType<FleetKeymapEntity>(FleetKeymapEntity::class, ::FleetKeymapEntity) {
    val idAttr = requiredTransient<KeymapId>("id")
    val presentableNameAttr = requiredTransient<String>("presentableName")
    val loaderAttr = requiredTransient<KeymapLoader>("loader")
    val sourceAttr = requiredTransient<KeymapSource>("source")
  }
}

fun keymapHostEntityTypes(): List<EntityType<*>> = listOf(KeymapEntity, FleetKeymapEntity, ActionEntity)

private fun bindings(): List<KeymapBinding> = KeymapEntity.singleOrNull()?.shortcuts.orEmpty()

fun triggerToKeymapBindings(): Map<Trigger, List<KeymapBinding>> = bindings().groupBy { it.trigger }

fun keymap(): Map<Chord, Set<KeymapBinding>> = bindings().groupBy { it.chord }.mapValues { it.value.toSet() }

fun userKeymapFileProtocolPath(): ProtocolPath {
  val dir = System.getProperty("keymap.config.dir") ?: System.getenv("KEYMAP_CONFIG_DIR")
            ?: Path.of(System.getProperty("user.home"), ".config", "keymap-host").toString()
  return ProtocolPath.of(Path.of(dir, "keymap", "user.json").toAbsolutePath().toString())
}

/** Performs the first trigger bound to [chord] that some action answers; false when none. */
fun performChord(ctx: ActionContext, chord: Chord): Boolean =
  bindings().filter { it.chord == chord }.any { ctx.performAction(it.trigger) }

suspend fun createHostKeymapEntity(): KeymapEntity =
  KeymapEntity.singleOrNull() ?: change { KeymapEntity.new { it[KeymapEntity.shortcutsAttr] = emptyList() } }

/** One line per binding (of [actionId] only, if given): chord, trigger, source. */
fun printBindings(actionId: String?) {
  val shown = bindings().filter { actionId == null || it.trigger.id == actionId }
  shown.forEach { println("${it.chord.toKeymapRepresentation()}  ${it.trigger.id}  ${it.source}") }
  if (shown.isEmpty()) println("no bindings" + (actionId?.let { " for $it" } ?: ""))
}

/** Registers the keymap file at [path] as another plug-in would; [kind] is `new` or `diff`. */
suspend fun registerKeymapCommand(id: String, kind: String, path: String) {
  val source = when (kind) {
    "new" -> KeymapSource.PLUGIN_NEW
    "diff" -> KeymapSource.PLUGIN_DIFF
    else -> throw IllegalArgumentException("keymap kind must be `new` or `diff`, not `$kind`")
  }
  val file = Path.of(path).toAbsolutePath()
  change {
    FleetKeymapEntity.new {
      it[FleetKeymapEntity.idAttr] = KeymapId(id)
      it[FleetKeymapEntity.presentableNameAttr] = id
      it[FleetKeymapEntity.loaderAttr] = KeymapLoader { file.readText() }
      it[FleetKeymapEntity.sourceAttr] = source
    }
  }
}
