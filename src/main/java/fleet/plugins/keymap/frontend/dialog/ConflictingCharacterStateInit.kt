/*
 * Returns null as the starting value for an optional string.
 */
package fleet.plugins.keymap.frontend.dialog

@Suppress("unused")
private fun ConflictingCharacterStateInit(): String? = null
