/*
 * Builds the active key bindings from three layers: bundled keymaps, plugin keymap files and the
 * user's keymap file. Each file's JSON is parsed into ordered addition or removal changes.
 * keymapWorkers starts workers that watch the user file per host, process plugin keymaps, collect
 * triggers, and rebuild bindings reactively. The rebuild picks a default layer, appends plugin
 * diff changes for triggers that layer leaves unbound, then appends user changes. It folds them
 * through applyBindings and stores the result on the keymap entity.
 */
package fleet.plugins.keymap.frontend

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.entityOnNonUniqueAttribute
import fleet.api.ProtocolPath
import fleet.api.exists
import fleet.api.readFile
import fleet.api.unwrap
import fleet.api.writeFile
import fleet.common.settings.changeLocal
import fleet.common.settings.waitForSettingsChanger
import fleet.common.topology.Host
import fleet.frontend.BundledKeymaps
import fleet.frontend.FleetFrontendSettingsKeys
import fleet.frontend.keymap.FleetKeymapEntity
import fleet.frontend.keymap.KeymapBinding
import fleet.frontend.keymap.KeymapEntity
import fleet.frontend.keymap.KeymapId
import fleet.frontend.keymap.KeymapLoader
import fleet.frontend.keymap.KeymapOS
import fleet.frontend.keymap.KeymapSource
import fleet.frontend.keymap.readContent
import fleet.frontend.settings.queryFrontendSettings
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.collect
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.matchesFlow
import fleet.kernel.rete.query
import fleet.kernel.rete.queryNotNull
import fleet.kernel.waitForNotNull
import fleet.plugins.keymap.frontend.migration.keymapMigration
import fleet.plugins.keymap.frontend.migration.renamingMappingSummer2024
import fleet.plugins.keymap.frontend.notification.KeymapNotificationType
import fleet.plugins.keymap.frontend.notification.createKeymapNotification
import fleet.rpc.client.durable
import fleet.util.Os
import fleet.util.decodeToStringUtf8
import fleet.util.serialization.lenientJson
import java.nio.file.NoSuchFileException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import noria.model.ActionId
import noria.model.CommonTrigger
import noria.model.Trigger
import noria.ui.events.Chord

/**
 * Unknown throws when this property is first initialized, so any read fails on such a platform,
 * including parseKeymap's default targetOs.
 */
internal val CURRENT_OS = when (Os.INSTANCE.type) {
  Os.Type.MacOS -> KeymapOS.MACOS
  Os.Type.Windows -> KeymapOS.WINDOWS
  Os.Type.Linux -> KeymapOS.LINUX
  Os.Type.Unknown -> throw RuntimeException("Unknown OS")
}

/**
 * The lookup is repeated inside the transaction, so a USER file created after the first miss is
 * reused rather than a second one being made.
 */
internal suspend fun getOrCreateUserKeymapFile(userKeymapLoader: KeymapLoader): KeymapFile =
  entityOnNonUniqueAttribute(KeymapFile.sourceAttr, KeymapSource.USER) ?: change {
    entityOnNonUniqueAttribute(KeymapFile.sourceAttr, KeymapSource.USER)
    ?: KeymapFile.new {
      it[KeymapFile.keymapLoaderAttr] = userKeymapLoader
      it[KeymapFile.changesAttr] = listOf()
      it[KeymapFile.sourceAttr] = KeymapSource.USER
    }
  }

/**
 * Replaces the whole changes list. Parse failures return an empty list, so a broken user file
 * clears every user change.
 */
internal suspend fun KeymapFile.reload() {
  val keymapFile = this
  val parsed = parseKeymapFile(keymapFile.keymapLoader, KeymapSource.USER, "USER")
  KeymapEntity.log.debug("$source keymap file was reparsed: ${parsed.size} changes have been found")
  change {
    keymapFile[KeymapFile.changesAttr] = parsed
  }
}

/**
 * Uses the plugin file's own source (for example PLUGIN_NEW or PLUGIN_DIFF) rather than USER, and
 * logs with the plugin's keymap id.
 */
internal suspend fun PluginKeymapFile.load() {
  val pluginFile = this
  pluginFile.keymapFile.apply {
    val parsed = parseKeymapFile(keymapLoader, source, pluginFile.id.id)
    change {
      pluginFile.keymapFile[KeymapFile.changesAttr] = parsed
    }
  }
}

/**
 * Returns null when the key text is not a valid chord, so callers silently drop that entry.
 */
fun keymapChange(key: String, trigger: Trigger, source: KeymapSource, isAddition: Boolean = true): KeymapChange? {
  return Chord.fromKeymapRepresentation(key).getOrNull()?.let {
    KeymapChange(KeymapBinding(it, trigger, source), isAddition)
  }
}

val KeymapSource.presentationText: String
  get() {
    return when (this) {
      KeymapSource.DEFAULT -> "from default keymap"
      KeymapSource.PLUGIN_NEW -> "from keymap provided by plugin"
      KeymapSource.PLUGIN_DIFF -> "from keymap changes provided by plugin"
      KeymapSource.USER -> "defined by user"
    }
  }

internal suspend fun migrateUserKeymapContent(localHost: Host, userKeymapFilePath: ProtocolPath) {
  val fsApi = localHost.fs
  if (!fsApi.exists(userKeymapFilePath)) return  // Nothing to update. User keymap is absent.

  // Decoded as UTF-8 and written back through toByteArray, which also encodes UTF-8.
  val oldContent = fsApi.readFile(userKeymapFilePath).unwrap().decodeToStringUtf8()
  // Applies the renaming table to the file text.
  val newContent = keymapMigration(oldContent, true, renamingMappingSummer2024)

  // Write the changes only if any migration rule has been applied.
  if (oldContent != newContent) {
    val inputStream = newContent.toByteArray().inputStream()
    fsApi.writeFile(userKeymapFilePath, inputStream)
    KeymapLogger.log.info("Keymap was migrated according to the new action identifiers")
  }
}

/**
 * For each host the query yields, the user keymap parser is run under durable.
 */
private suspend fun watchUserKeymapFile() {
  queryNotNull { hostOrNull(WatchUserKeymapHost) }.collect { localHost ->
    KeymapEntity.log.debug("Parsing user keymap file for $localHost")
    durable { userKeymapParser(localHost) }
  }
}

/**
 * Returns null for any id not listed, which keymapIdMigration treats as nothing to rename.
 */
private fun idRenamingMapping(oldValue: String): String? {
  return when (oldValue) {
    "windows-visual-studio" -> "visual-studio"
    "linux-vscode" -> "vscode"
    "pc-visual-studio" -> "visual-studio"
    "windows-vscode" -> "vscode"
    "macos-ij" -> "intellij"
    "pc" -> "fleet"
    "pc-ij" -> "intellij"
    "pc-vscode" -> "vscode"
    "macos-vscode" -> "vscode"
    "linux-ij" -> "intellij"
    "windows-ij" -> "intellij"
    "linux" -> "fleet"
    "macos" -> "fleet"
    "windows" -> "fleet"
    else -> null
  }
}

private suspend fun keymapIdMigration() {
  val oldId = FleetFrontendSettingsKeys.keymap.queryFrontendSettings()
  // Returns before waiting on the settings changer when no rename applies.
  val newKeymapId = idRenamingMapping(oldId) ?: return

  // To wait for settings changer first appears
  waitForSettingsChanger()
  KeymapEntity.log.info { "Changing keymap setting from $oldId to $newKeymapId" }
  changeLocal(FleetFrontendSettingsKeys.keymap, newKeymapId)
}

private suspend fun buildKeymapWorker(keymapEntity: KeymapEntity) {
  // Loaded once, before the reactive query, so bundled keymaps are not reread on each rebuild.
  val bundledKeymapChanges = loadBundledKeymaps()

  // Wait for initial settings (correct keymap id value) are ready
  waitForNotNull { hostOrNull(BuildKeymapWorkerHost) }

  // Runs before the query starts, so an old id is rewritten before bindings are built from it.
  keymapIdMigration()

  query {
    val keymapId = FleetFrontendSettingsKeys.keymap.queryFrontendSettings()

    // Fetch all user changes forcefully to enforce them above default keymap.
    val userChanges = entityOnNonUniqueAttribute(KeymapFile.sourceAttr, KeymapSource.USER)?.changes.orEmpty()

    // At first let's try to find bundled keymap under such keymap id.
    val defaultKeymapLayerChanges = bundledKeymapChanges[keymapId] ?: run {
      // Let's ask plugins about the given keymap id, in case it's plugin keymap.
      val pluginKeymap = entity(PluginKeymapFile.idAttr, KeymapId(keymapId))
        ?.keymapFile
        ?.takeIf { keymapFile -> keymapFile.source == KeymapSource.PLUGIN_NEW }
        ?.changes
      // Example: id "foo", neither bundled nor a PLUGIN_NEW plugin keymap, falls back to the
      // bundled keymap under the setting's default id; if that failed to load, the layer is empty.
      pluginKeymap ?: bundledKeymapChanges[FleetFrontendSettingsKeys.keymap.defaultValue].orEmpty()
    }

    // Any trigger bound at least once in the default layer blocks every plugin diff change for
    // that trigger, removals included.
    val triggersObservedByDefaultKeymapLayer = defaultKeymapLayerChanges.map { it.binding.trigger }.toSet()

    // Plugin diff changes can't override triggers already bound by the default keymap layer.
    val pluginDiffChanges = entities(KeymapFile.sourceAttr, KeymapSource.PLUGIN_DIFF)
      .flatMap { it.changes }
      .filterNot { it.binding.trigger in triggersObservedByDefaultKeymapLayer }

    // Order matters: applyBindings replays changes in sequence, so later changes can remove
    // earlier bindings.
    val defaultAndPluginChanges = defaultKeymapLayerChanges + pluginDiffChanges
    defaultAndPluginChanges to userChanges
  }.collect { (defaultAndPluginChanges, userChanges) ->
    val allChanges = defaultAndPluginChanges + userChanges
    val res = applyBindings(allChanges)

    KeymapEntity.log.debug {
      val changesByLayers = allChanges
        .groupBy { it.binding.source }
        .mapValues { (_, v) -> v.size }
        .entries
        .joinToString { (k, v) -> "${k.name}: $v" }

      val bindingsByLayers = res
        .groupBy { it.source }
        .mapValues { (_, v) -> v.size }
        .entries
        .joinToString { (k, v) -> "${k.name}: $v" }

      "New keymap with ${res.size} bindings ($bindingsByLayers) has been built from ${allChanges.size} changes ($changesByLayers)"
    }

    // Stores the built bindings together with the user changes they came from.
    change(ApplyKeymapChanges(keymapEntity, res, userChanges))
  }
}

/**
 * Blocking resource reads run inside runInterruptible. A missing resource fails the !! and bad
 * JSON fails the parse; either is logged and that id is left out of the map, while the others
 * still load.
 */
private suspend fun loadBundledKeymaps(): Map<String, List<KeymapChange>> {
  return BundledKeymaps.ALL_SUPPORTED
    .mapNotNull { bundledKeymap ->
      val keymapId = bundledKeymap.id
      runInterruptible {
        runCatching {
          val content = KeymapChange::class.java.module.getResourceAsStream("fleet/keymap/${keymapId}.json")!!
            .use { it.readAllBytes() }
            .decodeToString()

          keymapId to parseKeymap(content, KeymapSource.DEFAULT)
        }.onFailure {
          KeymapLogger.log.error(it) { "Couldn't parse bundled keymap $keymapId from file $keymapId" }
        }.getOrNull()
      }
    }
    .toMap()
}

/**
 * The LinkedHashSet keeps first-insertion order and ignores an addition equal to one already
 * present. A removal drops every binding with the same chord and trigger, whatever its source.
 * Example: [+ctrl+S save DEFAULT, -ctrl+S save USER, +ctrl+S save USER] ends with only the USER
 * binding.
 */
fun applyBindings(keymapChanges: List<KeymapChange>): List<KeymapBinding> {
  val res = LinkedHashSet<KeymapBinding>()
  for (keymapChange in keymapChanges) {
    if (keymapChange.isAddition) res.add(keymapChange.binding)
    else res.removeIf { it.chord == keymapChange.binding.chord && it.trigger == keymapChange.binding.trigger }
  }
  return res.toList()
}

/**
 * Yields the parsed changes, or an empty list when content is null, the file is missing, or
 * parsing fails.
 */
private suspend fun parseKeymapFile(loader: KeymapLoader, source: KeymapSource, idForLogging: String): List<KeymapChange> {
  try {
    val content = readContent(loader)
    KeymapLogger.log.trace { "reading KeymapFile for reloading for keymapId = $idForLogging, content: $content" }
    return if (content != null) parseKeymap(content, source) else {
      KeymapLogger.log.warn { "KeymapFile content is null for keymapId = $idForLogging" }
      emptyList()
    }
  }
  catch (x: CancellationException) {
    throw x // cancellation should not be logged
  }
  catch (_: NoSuchFileException) {
    // A missing file is normal and silently yields no changes.
    return emptyList()
  }
  catch (e: Throwable) {
    // Only the user's own file raises a visible notification. Plugin and bundled failures are just
    // logged.
    if (source == KeymapSource.USER) {
      val message = "Keymap file is not a correct JSON object. It should be fixed manually"
      change {
        createKeymapNotification("Keymap error", message, KeymapNotificationType.WARNING)
      }
    }
    KeymapLogger.log.warn { "Failed to parse keymap bindings for keymapId: $idForLogging: ${e.message}" }
  }
  // Reached only after the generic catch.
  return emptyList()
}

fun parseKeymap(text: String, source: KeymapSource, targetOs: KeymapOS = CURRENT_OS): List<KeymapChange> {
  // A blank file means no changes, not a parse error.
  if (text.isBlank()) return emptyList()
  // Comment lines are dropped before parsing the JSON.
  val obj = lenientJson.parseToJsonElement(text.lineSequence().filterNot { it.trimStart().startsWith("//") }.joinToString("\n")).jsonObject
  // A missing "keymap" array yields an empty list, and entries that fail to parse are skipped.
  return obj["keymap"]?.jsonArray?.mapNotNull { element ->
    parseChange(element, source, targetOs)
  } ?: emptyList()
}

private fun parseChange(element: JsonElement, source: KeymapSource, targetOs: KeymapOS): KeymapChange? {
  val entry = try {
    element.jsonObject
  }
  catch (e: IllegalArgumentException) { // jsonObject throws IAE for non-object elements
    KeymapLogger.log.warn { "Can't decode the binding: ${e.message}" }
    return null
  }

  // Entries without an action are skipped.
  val trigger = entry["action"]?.jsonPrimitive?.content ?: return null
  val currentOsKey = entry[targetOs.jsonKey]?.jsonPrimitive?.content
  val defaultKey = entry["key"]?.jsonPrimitive?.content
  // The OS-specific key wins. Example: {"action":"a","key":"ctrl+A","mac":"cmd+A"} with MACOS uses
  // "cmd+A", and with WINDOWS uses "ctrl+A".
  val key = currentOsKey
            ?: defaultKey
            ?: return null
  val (triggerRaw, isAddition) = parseTrigger(trigger)
  return keymapChange(key, parseStringToTrigger(triggerRaw), source, isAddition)
}

// The entry's key that binds on this OS only
internal val KeymapOS.jsonKey: String
  get() = when (this) {
    KeymapOS.MACOS -> "mac"
    KeymapOS.WINDOWS -> "win"
    KeymapOS.LINUX -> "linux"
  }

/**
 * A matching CommonTrigger id takes precedence. Any other text becomes an ActionId unchanged.
 */
private fun parseStringToTrigger(ident: String): Trigger = CommonTrigger.entries.firstOrNull { it.id == ident } ?: ActionId(ident)

private fun parseTrigger(trigger: String): Pair<String, Boolean> {
  // A leading '-' marks a removal: "-save" gives ("save", false). An empty string gives ("", true)
  // because getOrNull returns null.
  return if (trigger.getOrNull(0) == '-') {
    trigger.substring(1) to false
  }
  else {
    trigger to true
  }
}

fun ContributionScope.keymapWorkers() {
  worker { watchUserKeymapFile() }
  worker { processKeymapsRegisteredByPlugins() }
  // The build worker first waits until the single keymap entity exists.
  worker { buildKeymapWorker(waitForNotNull { SingleKeymapEntityProvider() }) }
  worker { collectTriggers() }
}

/**
 * Plugin keymap entities are filtered by UnregisteredKeymapFilter before PluginKeymapCollector
 * handles them.
 */
private suspend fun processKeymapsRegisteredByPlugins() {
  each(FleetKeymapEntity)
    .filter { UnregisteredKeymapFilter(it) }
    .matchesFlow()
    .collect(PluginKeymapCollector)
}
