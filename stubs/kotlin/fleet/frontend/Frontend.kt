// Stand-in for the host editor's API, for the keymap plug-in: the frontend's setting keys and plug-in scope.
package fleet.frontend

import fleet.common.settings.SettingKey
import fleet.kernel.plugins.PluginScope

object FleetFrontendSettingsKeys {
  val keymap = SettingKey("keymap", "fleet")
}

object LocalPluginScope {
  lateinit var current: PluginScope
}
