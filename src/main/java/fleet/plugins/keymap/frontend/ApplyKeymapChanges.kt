/*
 * Writes a merged keymap and the user's change list into the database inside one change scope, so
 * both are applied together.
 */
package fleet.plugins.keymap.frontend

import com.jetbrains.rhizomedb.ChangeScope
import fleet.frontend.keymap.KeymapBinding
import fleet.frontend.keymap.KeymapEntity

@Suppress("DEPRECATION")
internal class ApplyKeymapChanges(
  private val keymapEntity: KeymapEntity,
  private val mergedKeymap: List<KeymapBinding>,
  private val userChanges: List<KeymapChange>,
) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    with(changeScope) {
      // Overwrites the entity's whole shortcut list, so nothing from the previous list is kept.
      keymapEntity[KeymapEntity.shortcutsAttr] = mergedKeymap

      // Update the existing user changes entity, or create one if there is none yet
      KeymapUserChanges.singleOrNull()?.let { keymapUserChanges ->
        keymapUserChanges[KeymapUserChanges.changesAttr] = userChanges
      } ?: new(KeymapUserChanges) {
        it[KeymapUserChanges.changesAttr] = userChanges
      }
    }
  }
}
