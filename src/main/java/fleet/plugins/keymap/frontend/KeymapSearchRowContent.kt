/*
 * Fills the search row with a search field and a settings button. hasResults is read on each
 * invocation, so the field's style follows that cell. When the cell is false, errorTextInputStyle
 * is used.
 */
package fleet.plugins.keymap.frontend

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import noria.StateCell
import noria.model.components.TextInputData
import noria.ui.components.defaultTextInputStyle
import noria.ui.components.errorTextInputStyle
import noria.ui.events.Chord

internal class KeymapSearchRowContent(
  private val hasResults: StateCell<Boolean>,
  private val textInputState: StateCell<TextInputData>,
  private val searchTypeState: StateCell<SearchType>,
  private val focusNextChords: List<Chord>,
  private val keymapChanger: JsonKeymapChanger,
) : (RowScope) -> Unit {
  override fun invoke(row: RowScope) {
    with(row) {
      // The search field is shown in the error style when nothing matches
      val textInputStyle = if (hasResults.read()) defaultTextInputStyle() else errorTextInputStyle()
      // A weight of 1 lets the field take the row width that is left after the settings button is
      // measured.
      KeymapSearchField(
        textInputState = textInputState,
        textInputStyle = textInputStyle,
        searchTypeState = searchTypeState,
        focusNextChords = focusNextChords,
        modifier = Modifier.weight(1f).padding(start = 8.dp)
      )

      // The button gets only the keymap changer and none of the search state.
      KeymapSettingsButton(keymapChanger = keymapChanger)
    }
  }
}
