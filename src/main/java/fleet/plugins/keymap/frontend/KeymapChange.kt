package fleet.plugins.keymap.frontend

import fleet.frontend.keymap.KeymapBinding

/**
 * One entry of a keymap layer: adds its binding, or removes the same chord for the same trigger.
 */
data class KeymapChange(val binding: KeymapBinding, val isAddition: Boolean)
