// Stand-in for the host editor's API, for the keymap plug-in: settings, kept in memory.
package fleet.common.settings

import com.jetbrains.rhizomedb.DB

class SettingKey<T>(val id: String, val defaultValue: T)

object Settings {
  private val values = HashMap<String, Any?>()

  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(key: SettingKey<T>): T = if (key.id in values) values[key.id] as T else key.defaultValue

  /** Sets a value; queries that read settings re-run. */
  operator fun <T> set(key: SettingKey<T>, value: T) {
    values[key.id] = value
    DB.bump()
  }

  fun reset() = values.clear()
}

suspend fun <T> changeLocal(key: SettingKey<T>, value: T) {
  Settings[key] = value
}

/** Settings are kept in memory and changeable from the start on. */
suspend fun waitForSettingsChanger() = Unit
