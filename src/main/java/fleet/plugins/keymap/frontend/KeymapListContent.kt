/*
 * Lays out the keymap search row as a padded Row whose content is KeymapSearchRowContent. That
 * content receives the same state cells, focus chords and keymap changer this class holds. Nothing
 * is read here, and the state is passed on unchanged, so the row shares its search text, search
 * type and result state with whoever created these cells.
 */
package fleet.plugins.keymap.frontend

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import noria.StateCell
import noria.model.components.TextInputData
import noria.ui.components.FocusTargetScope
import noria.ui.events.Chord

internal class KeymapListContent(
  private val hasResults: StateCell<Boolean>,
  private val textInputState: StateCell<TextInputData>,
  private val searchTypeState: StateCell<SearchType>,
  private val focusNextChords: List<Chord>,
  private val keymapChanger: JsonKeymapChanger,
) : (FocusTargetScope) -> Unit {
  override fun invoke(listScope: FocusTargetScope) {
    listScope.Row(
      modifier = Modifier.padding(bottom = 12.dp),
      horizontalArrangement = Arrangement.spacedBy(16.dp),
      verticalAlignment = Alignment.CenterVertically,
      content = KeymapSearchRowContent(
        hasResults = hasResults,
        textInputState = textInputState,
        searchTypeState = searchTypeState,
        focusNextChords = focusNextChords,
        keymapChanger = keymapChanger
      )
    )
  }
}
