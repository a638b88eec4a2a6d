/*
 * Looks up the keymap entity with singleOrNull, giving null when there is none.
 */
package fleet.plugins.keymap.frontend

import fleet.frontend.keymap.KeymapEntity

@Suppress("DEPRECATION")
object SingleKeymapEntityProvider : () -> KeymapEntity? {
  override fun invoke(): KeymapEntity? = KeymapEntity.singleOrNull()
}
