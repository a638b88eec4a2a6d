/*
 * When the action is performed, clears the shared text input state by applying a reducer to it.
 */
package fleet.plugins.keymap.frontend

import noria.StateCell
import noria.model.PerformScope
import noria.model.components.TextInputData

internal class ClearInputCallback(
  private val textInputState: StateCell<TextInputData>
) : (PerformScope) -> Unit {
  override fun invoke(performScope: PerformScope) {
    textInputState.update(ClearTextInputReducer)
  }
}
