// Stand-in for the host editor's API, for the keymap plug-in: the keymaps bundled with the host.
package fleet.frontend

/** Each one's bindings are the resource fleet/keymap/<id>.json. */
enum class BundledKeymaps(val id: String) {
  FLEET("fleet"), INTELLIJ("intellij"), VSCODE("vscode"), VISUAL_STUDIO("visual-studio");

  companion object {
    val ALL_SUPPORTED = entries.toList()
  }
}
