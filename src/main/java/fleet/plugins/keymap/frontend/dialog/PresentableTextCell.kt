package fleet.plugins.keymap.frontend.dialog

import noria.ReadScope
import noria.StateCell
import noria.model.components.TextInputData
import noria.ui.components.createTextInputData

// Read-only cell showing the presentable chord text; updates are ignored.
internal class PresentableTextCell(private val presentableText: String) : StateCell<TextInputData> {
  /**
   * Every read rebuilds the data from the same string, so the field always shows presentableText.
   */
  override fun ReadScope.read(): TextInputData = createTextInputData(presentableText)
  override fun update(f: ((TextInputData) -> TextInputData)) = Unit
}
