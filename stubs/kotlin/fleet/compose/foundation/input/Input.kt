// Stand-in for the host editor's API, for the keymap plug-in: input events and handlers.
package fleet.compose.foundation.input

import androidx.compose.ui.Modifier
import noria.model.Propagate
import noria.ui.events.Chord
import noria.ui.events.HandlerScope
import noria.ui.events.Input
import noria.windowManagement.api.ElementState
import noria.windowManagement.api.MouseButton
import noria.windowManagement.extensions.KeyboardInputEvent

sealed interface InputEvent {
  class KeymapChord(val chord: Chord) : InputEvent
  class UnmappedInput(val input: Input) : InputEvent
  class TextEntered(val input: String) : InputEvent
  class RawKeyboardInput(val keyboardInputEvent: KeyboardInputEvent) : InputEvent
  class RawMouseInput(val button: MouseButton, val state: ElementState) : InputEvent
  object RawCharacterTyped : InputEvent
}

/** [override] handlers get the chord stage (KeymapChord, UnmappedInput); the others the raw events; both get TextEntered. */
class InputHandler(val override: Boolean, val f: HandlerScope.(InputEvent) -> Propagate)

fun Modifier.inputHandler(f: HandlerScope.(InputEvent) -> Propagate) = then(InputHandler(false, f))
fun Modifier.overrideInputHandler(f: HandlerScope.(InputEvent) -> Propagate) = then(InputHandler(true, f))
