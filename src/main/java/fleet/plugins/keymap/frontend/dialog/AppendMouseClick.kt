/*
 * Builds a new chord from a previous one by adding a given mouse click after its existing inputs.
 */
package fleet.plugins.keymap.frontend.dialog

import noria.ui.events.Chord
import noria.ui.events.Input

internal class AppendMouseClick(private val mouseClick: Input.MouseClick) : (Chord) -> Chord {
  override fun invoke(prev: Chord): Chord = Chord(prev.inputs + mouseClick)
}
