// Stand-in for the host editor's API, for the keymap plug-in: keys and the keyboard input event.
package noria.windowManagement.extensions

import noria.ui.events.KeyboardModifiers
import noria.windowManagement.api.ElementState
import noria.windowManagement.api.KeyModifier
import noria.windowManagement.api.ModifiersState

/** A key by its keymap name ("a", "f5", "escape", "shift"). */
data class Key(val name: String) {
  override fun toString() = name
}

object Keys {
  private val punctuation = mapOf(
    "minus" to '-', "equal" to '=', "comma" to ',', "period" to '.', "slash" to '/', "backslash" to '\\',
    "semicolon" to ';', "quote" to '\'', "backquote" to '`', "bracketleft" to '[', "bracketright" to ']',
  )

  /** Every non-modifier key name the notation accepts. */
  val names: List<String> = ('a'..'z').map(Char::toString) + ('0'..'9').map(Char::toString) + (1..24).map { "f$it" } +
    listOf("enter", "escape", "tab", "space", "backspace", "delete", "insert", "up", "down", "left", "right",
           "home", "end", "pageup", "pagedown") + punctuation.keys

  val escape = Key("escape")
  val space = Key("space")

  fun of(name: String): Key? = if (name in names) Key(name) else null

  /** The character the key types without modifiers, if any. */
  fun char(key: Key): Char? = key.name.singleOrNull() ?: punctuation[key.name] ?: ' '.takeIf { key == space }
}

val Key.isModifierKey: Boolean get() = KeyModifier.byName(name) != null

/** [codePoint] defaults to what the key types under the current [KeyboardModifiers.state]. */
class KeyboardInputEvent(
  key: Key,
  state: ElementState,
  codePoint: Int? = Keys.char(key)?.let { if (KeyModifier.Shift in KeyboardModifiers.state.modifiers) it.uppercaseChar() else it }?.code,
) {
  internal val k = key
  internal val s = state
  internal val cp = codePoint
  override fun toString() = "$k $s"
}

val KeyboardInputEvent.key: Key get() = k
val KeyboardInputEvent.codePoint: Int? get() = cp
val KeyboardInputEvent.windowKeyboardInputState: ElementState get() = s

/** Only Shift and AltGr leave typing on; any other modifier turns the press into a shortcut. */
fun willProduceTypingEvent(codePoint: Int, modifiers: ModifiersState): Boolean =
  Character.isDefined(codePoint) && (modifiers.modifiers - KeyModifier.Shift - KeyModifier.AltGr).isEmpty()
