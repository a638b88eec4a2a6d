package fleet.plugins.keymap.frontend

import noria.model.ActionId
import noria.model.CommonTrigger
import noria.model.Trigger
import noria.ui.events.Chord

private fun BindingObject.toChain() = BindingChain(arrayOf(this))

private val Trigger.ident: String
  get() = when (this) {
    is CommonTrigger -> this.id
    is ActionId -> this.id
  }

/**
 * Returns false when the string does not parse as a chord, since a failed parse yields null.
 */
private fun String.compareKey(other: Chord): Boolean {
  val result = Chord.fromKeymapRepresentation(this)
  val chord = result.getOrNull()
  return chord == other
}

private fun String.anti() = "-$this"
private fun String.quote() = "\"$this\""
/**
 * Strips at most one quote from each end; a string without quotes comes back unchanged.
 */
private fun String.unquote() = this.removePrefix("\"").removeSuffix("\"")
