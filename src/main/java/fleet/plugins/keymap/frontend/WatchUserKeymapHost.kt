package fleet.plugins.keymap.frontend

import fleet.api.FsApi
import fleet.common.topology.Host
import fleet.frontend.localHost

@Suppress("DEPRECATION")
object WatchUserKeymapHost : () -> Host {
  /**
   * Watching the user keymap always targets the local host.
   */
  override fun invoke(): Host = localHost()
}

/**
 * Null while the host is not there yet (the local host throws IllegalStateException until it started).
 */
internal fun hostOrNull(host: () -> Host): Host? = try {
  host()
}
catch (_: IllegalStateException) {
  null
}

val localFilesystem: FsApi? get() = hostOrNull(WatchUserKeymapHost)?.fs
