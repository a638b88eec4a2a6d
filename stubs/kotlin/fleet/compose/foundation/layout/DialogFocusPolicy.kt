// Stand-in for the host editor's API, for the keymap plug-in: how a dialog takes the focus.
package fleet.compose.foundation.layout

enum class DialogFocusPolicy { MODAL }
