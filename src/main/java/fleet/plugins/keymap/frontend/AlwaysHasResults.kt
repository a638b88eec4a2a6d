/*
 * Returns true on every call, so results always count as present.
 */
package fleet.plugins.keymap.frontend

internal object AlwaysHasResults : () -> Boolean {
  override fun invoke(): Boolean {
    return true
  }
}
