/*
 * Formats a source-to-count entry as the count, a space, then the source's string form.
 */
package fleet.plugins.keymap.frontend

import fleet.frontend.keymap.KeymapSource

@Suppress("DEPRECATION")
object ChangesByLayerFormatter : (Map.Entry<KeymapSource, Int>) -> CharSequence {
  override fun invoke(value: Map.Entry<KeymapSource, Int>): CharSequence = "${value.value} ${value.key}"
}
