/*
 * Wraps a conflict text in single quotes, so abc becomes 'abc'.
 */
package fleet.plugins.keymap.frontend.dialog

private fun conflictsPartFormatter(conflict: String): CharSequence = "'$conflict'"
