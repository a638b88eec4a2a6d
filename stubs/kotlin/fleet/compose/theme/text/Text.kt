// Stand-in for the host editor's API, for the keymap plug-in: paragraph styles (accepted, not drawn).
package fleet.compose.theme.text

enum class NoriaParagraphStyle { multiline }
