// Stand-in for the host editor's API, for the keymap plug-in: the local host, there once the start made it.
package fleet.frontend

import com.jetbrains.rhizomedb.DB
import fleet.api.FsApi
import fleet.common.document.autosaveDocuments
import fleet.common.topology.Host

const val localHostId: String = "local"

private var local: Host? = null

fun localHost(): Host = local ?: throw IllegalStateException("the local host has not started")

/** Called by the start: makes the local host and turns on document autosave. */
fun startLocalHost() {
  local = Host(localHostId, FsApi())
  DB.afterChange += ::autosaveDocuments
  DB.bump()
}
