/*
 * Always returns the local host, for callers that expect a host supplier.
 */
package fleet.plugins.keymap.frontend

import fleet.common.topology.Host
import fleet.frontend.localHost

@Suppress("DEPRECATION")
object BuildKeymapWorkerHost : () -> Host {
  override fun invoke(): Host = localHost()
}
