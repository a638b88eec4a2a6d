/*
 * Builds a new chord from a previous one by adding a given keystroke after its existing inputs.
 */
package fleet.plugins.keymap.frontend.dialog

import noria.ui.events.Chord
import noria.ui.events.Input

internal class AppendKeystroke(private val keystroke: Input.Keystroke) : (Chord) -> Chord {
  override fun invoke(prev: Chord): Chord = Chord(prev.inputs + keystroke)
}
