// Stand-in for the host editor's API, for the keymap plug-in: a text field's content.
package noria.model.components

data class TextInputData(val input: String = "") {
  fun clear() = copy(input = "")
}
