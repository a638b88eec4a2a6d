// Stand-in for the host editor's API, for the keymap plug-in: theme colours and text styles.
package fleet.compose.theme.keys

import noria.model.ThemeKey

/** The screen marks text in an [alert] colour with (!). */
class Color(val alert: Boolean)

object ThemeKeys {
  val secondaryButtonTextDefault = ThemeKey("secondaryButtonTextDefault", Color(false))
  val negativeTextHigh = ThemeKey("negativeTextHigh", Color(true))
  val textDangerous = ThemeKey("textDangerous", Color(true))
}

object TextStyleKeys {
  val default = ThemeKey("default", "default")
  val header2 = ThemeKey("header2", "header2")
}
