// Stand-in for the host editor's API, for the keymap plug-in: text fields and popups.
package noria.ui.components

import androidx.compose.ui.Modifier
import noria.Node
import noria.NoriaContext
import noria.StateCell
import noria.model.components.TextInputData
import noria.set

class FocusTargetScope(node: Node, closePopup: (() -> Unit)?) : NoriaContext(node, closePopup)

enum class PopupPlace { Right }
enum class PopupDirection { TopToBottom }
class PopupPosition(val placement: PopupPlace, val direction: PopupDirection)

/** The button, and below it the content while [shown]; a menu item in the content closes it. */
fun NoriaContext.withCloseablePopup(shown: StateCell<Boolean>, content: NoriaContext.() -> Unit, position: PopupPosition, button: NoriaContext.() -> Unit) {
  val popup = within(Node("popup"))
  popup.within(Node("group")).button()
  if (read(shown)) popup.within(Node("group").apply { props["close"] = { shown.set(false) } }) { shown.set(false) }.content()
}

enum class TextInputStyle { Default, Error }
fun defaultTextInputStyle() = TextInputStyle.Default
fun errorTextInputStyle() = TextInputStyle.Error

class TextInputModel(val cell: StateCell<TextInputData>)
fun textInputModel(cell: StateCell<TextInputData>) = TextInputModel(cell)
fun createTextInputData(text: String) = TextInputData(text)
/** A placeholder is plain text on this screen. */
fun simplePlaceholderBuilder(text: String) = text

/** A focusable field showing its cell's text or the placeholder; typing appends to the cell. */
fun NoriaContext.TextInput(
  model: TextInputModel,
  modifier: Modifier = Modifier,
  placeholder: String? = null,
  decorationStart: (NoriaContext.() -> Unit)? = null,
  decorationEnd: (NoriaContext.() -> Unit)? = null,
  style: TextInputStyle = TextInputStyle.Default,
) {
  val row = within(Node("row"))
  decorationStart?.invoke(row)
  row.add(Node("field", read(model.cell).input, modifier)).props.apply {
    put("cell", model.cell); put("placeholder", placeholder); put("error", style == TextInputStyle.Error)
  }
  decorationEnd?.invoke(row)
}
