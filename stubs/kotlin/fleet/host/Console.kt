// Stand-in for the host editor's API, for the keymap plug-in: the console start that loads the plug-in and drives it.
package fleet.host

import com.jetbrains.rhizomedb.DB
import fleet.api.checkWatchedFiles
import fleet.common.settings.Settings
import fleet.common.settings.changeLocal
import fleet.common.document.documentEntityTypes
import fleet.frontend.FleetFrontendSettingsKeys
import fleet.frontend.LocalPluginScope
import fleet.frontend.actions.createActionEntities
import fleet.frontend.actions.registerHostActions
import fleet.frontend.actions.runActionCommand
import fleet.frontend.keymap.createHostKeymapEntity
import fleet.frontend.keymap.keymapHostEntityTypes
import fleet.frontend.keymap.printBindings
import fleet.frontend.keymap.registerKeymapCommand
import fleet.frontend.layout.createHostWindow
import fleet.frontend.layout.hostEntityTypes
import fleet.frontend.layout.registerLayoutActions
import fleet.frontend.navigation.openCommand
import fleet.frontend.notifications.printNotifications
import fleet.frontend.startLocalHost
import fleet.frontend.ui.gotoPanel.gotoCommand
import fleet.kernel.HostLoop
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Host
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.WorkerContribution
import fleet.plugins.keymap.frontend.KeymapPlugin
import fleet.schema.frontend.api.checkCommand
import fleet.schema.frontend.api.completeCommand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import noria.ui.Screen

/** Builds the host, loads the plug-in, registers its entity types and starts its workers. */
fun startHost(keymap: String? = null) {
  HostLoop.reset()
  DB.reset()
  Settings.reset()
  Screen.reset()
  Host.contributions.clear()
  Host.registerEntityTypes(keymapHostEntityTypes() + hostEntityTypes() + documentEntityTypes())
  startLocalHost()
  if (keymap != null) Settings[FleetFrontendSettingsKeys.keymap] = keymap
  val pluginScope = object : PluginScope, CoroutineScope by HostLoop.scope {}
  LocalPluginScope.current = pluginScope
  val hostScope = ContributionScope().apply {
    registerHostActions(this)
    registerLayoutActions(this)
  }
  val pluginContributions = ContributionScope()
  with(KeymapPlugin()) { pluginContributions.load(pluginScope) }
  Host.contributions.addAll(hostScope.contributions + pluginContributions.contributions)
  Host.registerProviders(KeymapPlugin::class.java.classLoader)
  HostLoop.scope.launch {
    change { createHostWindow() }
    createActionEntities(Host.contributions)
    createHostKeymapEntity()
    Host.contributions.filterIsInstance<WorkerContribution>().forEach { pluginScope.launch { it.body(this) } }
  }
  settle(WAIT_MS)
}

private const val STEP_MS = 60L
private const val WAIT_MS = 700L

private fun settle(graceMs: Long) {
  HostLoop.scope.launch { checkWatchedFiles() }
  HostLoop.runUntilIdle(graceMs)
}

private fun <T> argument(words: List<String>, index: Int, name: String, parse: (String) -> T?): T =
  words.getOrNull(index)?.let(parse) ?: throw IllegalArgumentException("missing or bad $name")

/** Runs one console command; a bad command or argument prints one line and the console goes on. */
fun execute(line: String) {
  val words = line.trim().split(Regex("\\s+"))
  val rest = line.trim().substringAfter(' ', "")
  HostLoop.scope.launch {
    try {
      command(words, rest)
    }
    catch (e: IllegalArgumentException) {
      println("error: ${e.message}")
    }
  }
  settle(if (words[0] == "wait") WAIT_MS else STEP_MS)
}

private suspend fun command(words: List<String>, rest: String) {
  when (words[0]) {
    "run" -> runActionCommand(argument(words, 1, "action id") { it })
    "press" -> Screen.press(rest.ifEmpty { throw IllegalArgumentException("missing chord") })
    "type" -> Screen.type(rest)
    "click" -> Screen.click(rest)
    "rclick" -> Screen.rclick(rest)
    "hover" -> Screen.hover(rest)
    "screen", "wait", "" -> {}
    "open" -> openCommand(argument(words, 1, "path") { it })
    "complete" -> {
      val (l, c) = argument(words, 1, "<line>:<column>") { it.split(':').mapNotNull(String::toIntOrNull).takeIf { p -> p.size == 2 } }
      completeCommand(l, c)
    }
    "check" -> checkCommand()
    "set" -> {
      if (words.getOrNull(1) != "keymap") throw IllegalArgumentException("only `set keymap <id>` is known")
      changeLocal(FleetFrontendSettingsKeys.keymap, argument(words, 2, "keymap id") { it })
    }
    "bindings" -> printBindings(words.getOrNull(1))
    "register-keymap" -> {
      val (id, kind, path) = argument(words, 3, "arguments: <id> <new|diff> <path>") { words.drop(1) }
      registerKeymapCommand(id, kind, path)
    }
    "notifications" -> printNotifications()
    "goto" -> gotoCommand(argument(words, 1, "action id") { it })
    else -> throw IllegalArgumentException("unknown command `${words[0]}`")
  }
}

fun main(args: Array<String>) {
  val keymap = args.indexOf("--keymap").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
  startHost(keymap)
  println(Screen.render())
  while (true) {
    val line = readlnOrNull() ?: break
    if (line.trim() == "quit") break
    println("> $line")
    execute(line)
    println(Screen.render())
  }
  HostLoop.reset()
}
