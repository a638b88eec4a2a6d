// Stand-in for the host editor's API, for the keymap plug-in: a host and its file system.
package fleet.common.topology

import fleet.api.FsApi

class Host(val id: String, val fs: FsApi) {
  override fun toString() = "host $id"
}
