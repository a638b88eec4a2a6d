package fleet.plugins.keymap.frontend

import fleet.api.ProtocolPath
import fleet.api.readFile
import fleet.api.unwrap
import fleet.common.topology.Host
import fleet.util.decodeToStringUtf8

@Suppress("DEPRECATION")
suspend fun loadUserKeymap(localHost: Host, userKeymapFilePath: ProtocolPath): String =
  readFile(localHost.fs, userKeymapFilePath).unwrap().decodeToStringUtf8()
