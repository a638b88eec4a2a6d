// Stand-in for the host editor's API, for the keymap plug-in: reading a setting (also inside queries).
package fleet.frontend.settings

import fleet.common.settings.SettingKey
import fleet.common.settings.Settings

fun <T> SettingKey<T>.queryFrontendSettings(): T = Settings[this]
