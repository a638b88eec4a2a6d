package fleet.plugins.keymap.frontend

import fleet.schema.common.api.ConfigZipper

/**
 * A snippet placeholder holding [text] as its default, inside JSON string quotes when [quoted].
 */
class SnippetZipper(private val quoted: Boolean, private val text: String) : ConfigZipper() {
  override fun render(): String = if (quoted) "\"\${$text}\"" else "\${$text}"
}
