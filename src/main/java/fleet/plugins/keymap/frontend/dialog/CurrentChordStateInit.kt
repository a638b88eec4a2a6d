/*
 * Returns the empty chord, the value meaning nothing is pressed yet.
 */
package fleet.plugins.keymap.frontend.dialog

import noria.ui.events.Chord

@Suppress("unused")
private fun CurrentChordStateInit(): Chord = Chord.emptyChord
