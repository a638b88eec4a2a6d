// Stand-in for the host editor's API, for the keymap plug-in: icon keys (an icon prints as its name).
package fleet.frontend.icons

import noria.model.ThemeKey

object IconKeys {
  private fun icon(name: String) = ThemeKey(name, name)
  val keymap = icon("keymap")
  val moreVertical = icon("moreVertical")
  val search = icon("search")
  val error = icon("error")
  val info = icon("info")
  val warning = icon("warning")
}
