/*
 * Reads the current keymap as a map from each chord to its bindings.
 */
package fleet.plugins.keymap.frontend.dialog

import fleet.frontend.keymap.KeymapBinding
import fleet.frontend.keymap.keymap
import noria.NoriaContext
import noria.ui.events.Chord

@Suppress("unused")
private fun KeymapMemo(scope: NoriaContext): Map<Chord, Set<KeymapBinding>> = keymap()
