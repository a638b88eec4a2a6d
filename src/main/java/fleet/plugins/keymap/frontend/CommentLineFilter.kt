/*
 * True for lines that begin with a double slash after any leading whitespace.
 */
package fleet.plugins.keymap.frontend

object CommentLineFilter : (String) -> Boolean {
  override fun invoke(line: String): Boolean =
    line.trimStart().startsWith("//")
}
