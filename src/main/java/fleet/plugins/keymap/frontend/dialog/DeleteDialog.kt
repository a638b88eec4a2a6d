package fleet.plugins.keymap.frontend.dialog

import com.jetbrains.rhizomedb.ChangeScope
import fleet.frontend.layout.DialogEntity

/**
 * Works as a change-scope function that deletes the given dialog entity when it is applied.
 */
internal class DeleteDialog(private val dialog: DialogEntity<*>) : (ChangeScope) -> Unit {
  override fun invoke(scope: ChangeScope) {
    scope.delete(dialog)
  }
}
