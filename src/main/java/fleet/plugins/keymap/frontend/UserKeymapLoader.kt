package fleet.plugins.keymap.frontend

import fleet.api.ProtocolPath
import fleet.api.readFile
import fleet.api.unwrap
import fleet.api.watchFile
import fleet.common.topology.Host
import fleet.frontend.keymap.KeymapLoader
import fleet.frontend.keymap.userKeymapFileProtocolPath
import fleet.util.decodeToStringUtf8

@Suppress("DEPRECATION")
suspend fun loadUserKeymap(localHost: Host, userKeymapFilePath: ProtocolPath): String =
  readFile(localHost.fs, userKeymapFilePath).unwrap().decodeToStringUtf8()

/**
 * Migrates the user keymap file, then parses it into the USER KeymapFile and again on every change of
 * the file; never returns.
 */
suspend fun userKeymapParser(localHost: Host) {
  val userKeymapFilePath = userKeymapFileProtocolPath()
  migrateUserKeymapContent(localHost, userKeymapFilePath)
  val userKeymapFile = getOrCreateUserKeymapFile(KeymapLoader { loadUserKeymap(localHost, userKeymapFilePath) })
  // The watch emits once at its start too, which gives the first parse.
  localHost.fs.watchFile(userKeymapFilePath).collect { userKeymapFile.reload() }
}
