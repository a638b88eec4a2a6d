package fleet.plugins.keymap.frontend

import fleet.common.topology.Host
import fleet.frontend.localHost

@Suppress("DEPRECATION")
object WatchUserKeymapHost : () -> Host {
  /**
   * Watching the user keymap always targets the local host.
   */
  override fun invoke(): Host = localHost()
}
