// Stand-in for the host editor's API, for the keymap plug-in: inputs, chords and their keymap notation.
package noria.ui.events

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import noria.windowManagement.api.KeyModifier
import noria.windowManagement.api.ModifiersState
import noria.windowManagement.api.MouseButton
import noria.windowManagement.extensions.Key
import noria.windowManagement.extensions.Keys

/** The modifiers held while the UI delivers an input. */
object KeyboardModifiers {
  var state: ModifiersState = ModifiersState.NONE
}

/** One step of a chord. */
sealed class Input {
  abstract val modifiers: ModifiersState

  data class Keystroke(val key: Key, override val modifiers: ModifiersState) : Input()
  data class MouseClick(val mouseButton: MouseButton, override val modifiers: ModifiersState) : Input()

  private val mainName: String
    get() = when (this) {
      is Keystroke -> key.name
      is MouseClick -> "mouse${mouseButton.number}"
    }

  fun toKeymapRepresentation(): String = (modifiers.ordered.map { it.aliases[0] } + mainName).joinToString("+")

  /** "Ctrl+Shift+K", "Alt+Mouse4", "Ctrl+/". */
  fun presentableEventString(): String {
    val main = (this as? Keystroke)?.let { Keys.char(it.key)?.takeIf { c -> c != ' ' }?.uppercase() }
               ?: mainName.replaceFirstChar { it.uppercase() }
    return (modifiers.ordered.map { it.name } + main).joinToString("+")
  }

  companion object {
    fun splitPresentationTextIntoIdentifiers(text: CharSequence): List<String> = text.split('+')

    /** Key and mouse button names, for completion. */
    fun keyNames(): List<String> = Keys.names + (1..5).map { "mouse$it" }

    /** One step, `mod+…+key`; fails on an unknown name, no or several non-modifiers, or a bad mouse number. */
    fun parse(step: String): Input {
      val mods = mutableSetOf<KeyModifier>()
      var main: String? = null
      for (id in splitPresentationTextIntoIdentifiers(step)) {
        val mod = KeyModifier.byName(id)
        if (mod != null) mods += mod
        else {
          require(main == null) { "more than one non-modifier in `$step`" }
          main = id
        }
      }
      val name = requireNotNull(main) { "no key in `$step`" }
      val state = ModifiersState(mods)
      if (name.startsWith("mouse")) {
        val n = requireNotNull(name.drop(5).toIntOrNull()?.takeIf { it > 0 }) { "bad mouse button `$name`" }
        return MouseClick(MouseButton(n), state)
      }
      return Keystroke(requireNotNull(Keys.of(name)) { "unknown key `$name`" }, state)
    }
  }
}

@Serializable(with = ChordSerializer::class)
data class Chord(val inputs: List<Input>) {
  fun keystroke(k: Input.Keystroke): Chord = Chord(inputs + k)
  fun mouseClick(m: Input.MouseClick): Chord = Chord(inputs + m)

  /** Steps separated by spaces: "ctrl+k ctrl+s". */
  fun toKeymapRepresentation(): String = inputs.joinToString(" ") { it.toKeymapRepresentation() }

  /** Steps separated by commas, as the Keymap view's shortcut search types them. */
  fun presentableText(): String = inputs.joinToString(",") { it.presentableEventString() }

  override fun toString() = toKeymapRepresentation()

  companion object {
    val emptyChord = Chord(emptyList())

    fun fromKeymapRepresentation(text: String): Result<Chord> =
      runCatching { Chord(text.trim().split(Regex("\\s+")).map(Input::parse)) }
  }
}

object ChordSerializer : KSerializer<Chord> {
  override val descriptor = PrimitiveSerialDescriptor("noria.ui.events.Chord", PrimitiveKind.STRING)
  override fun serialize(encoder: Encoder, value: Chord) = encoder.encodeString(value.toKeymapRepresentation())
  override fun deserialize(decoder: Decoder): Chord =
    decoder.decodeString().let { if (it.isBlank()) Chord.emptyChord else Chord.fromKeymapRepresentation(it).getOrThrow() }
}
