/*
 * A change-scope action that deletes one keymap file entity from the database when invoked.
 */
package fleet.plugins.keymap.frontend

import com.jetbrains.rhizomedb.ChangeScope

@Suppress("DEPRECATION")
internal class DeleteKeymapFileChange(
  private val file: KeymapFile,
) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    changeScope.delete(file)
  }
}
