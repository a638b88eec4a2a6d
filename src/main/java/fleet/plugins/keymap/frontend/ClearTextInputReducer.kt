/*
 * Maps the current text input data to its cleared form, for use with StateCell.update.
 */
package fleet.plugins.keymap.frontend

import noria.model.components.TextInputData

internal object ClearTextInputReducer : (TextInputData) -> TextInputData {
  override fun invoke(data: TextInputData): TextInputData {
    return data.clear()
  }
}
