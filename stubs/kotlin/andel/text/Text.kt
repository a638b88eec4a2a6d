// Stand-in for the host editor's API, for the keymap plug-in: a document's text.
package andel.text

class Text private constructor(private val s: String) {
  override fun toString() = s
  override fun equals(other: Any?) = other is Text && other.s == s
  override fun hashCode() = s.hashCode()

  companion object {
    fun fromString(s: String) = Text(s)
  }
}
