// Stand-in for the host editor's API, for the keymap plug-in: modifier state, mouse buttons, press state.
package noria.windowManagement.api

/** A modifier; the first alias is its keymap name, the rest are the notation's other spellings. */
enum class KeyModifier(vararg val aliases: String) {
  Ctrl("ctrl", "control"), Alt("alt", "option"), Shift("shift"),
  Cmd("cmd", "command", "win", "windows", "super", "logo", "os"),
  AltGr("altgr", "altgraph"), Fn("fn", "function", "globe"), Meta("meta"), Hyper("hyper");

  companion object {
    fun byName(name: String): KeyModifier? = entries.find { name in it.aliases }
  }
}

data class ModifiersState(val modifiers: Set<KeyModifier> = emptySet()) {
  /** In notation order. */
  val ordered: List<KeyModifier> get() = KeyModifier.entries.filter { it in modifiers }

  companion object {
    val NONE = ModifiersState()
  }
}

/** mouse1 is Left, mouse2 Right, mouse3 Middle, mouse4 and up the extra buttons. */
data class MouseButton(val number: Int) {
  companion object {
    val Left = MouseButton(1)
    val Right = MouseButton(2)
  }
}

enum class ElementState { Pressed, Released }
