/*
 * Draws a text field that shows a chord's presentable text and fills the remaining width of its
 * row. The field reads from a PresentableTextCell, whose update does nothing, so edits never
 * change the shown text.
 */
package fleet.plugins.keymap.frontend.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Modifier
import noria.ui.components.TextInput
import noria.ui.components.TextInputModel
import noria.ui.components.defaultTextInputStyle
import noria.ui.components.errorTextInputStyle

internal fun RowScope.ChordTextInputRow(
  placeholderText: String,
  valid: Boolean,
  presentableText: String,
) {
  TextInput(
    TextInputModel(PresentableTextCell(presentableText)),
    Modifier.weight(1f),
    placeholder = placeholderText,
    style = if(valid) {
      defaultTextInputStyle()
    }
    else {
      errorTextInputStyle()
    },
  )
}
