package fleet.plugins.keymap.frontend

import andel.text.Text
import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.document.DocumentEntity
import fleet.common.document.DocumentRetainerEntity
import fleet.kernel.change
import fleet.plugins.keymap.frontend.dialog.showAddShortcutDialog
import fleet.plugins.keymap.frontend.dialog.showReplaceShortcutDialog
import noria.model.Trigger
import noria.ui.events.Chord

/**
 * Edits the user keymap document's text in place, so comments and the other entries stay as written.
 */
class JsonKeymapChanger(private val document: DocumentEntity) {
  fun addKeyBinding(trigger: Trigger, retainer: DocumentRetainerEntity, changeScope: ChangeScope) =
    changeScope.showAddShortcutDialog(this, trigger, retainer)

  fun replaceKeyBinding(trigger: Trigger, retainer: DocumentRetainerEntity, chord: Chord, changeScope: ChangeScope) =
    changeScope.showReplaceShortcutDialog(this, trigger, chord, retainer)

  suspend fun addBinding(chord: Chord, trigger: Trigger) = edit { it.withChange(chord, trigger, true) }

  suspend fun removeKeyBinding(chord: Chord, trigger: Trigger) = edit { it.withChange(chord, trigger, false) }

  suspend fun replaceBinding(old: Chord, new: Chord, trigger: Trigger) =
    edit { it.withChange(old, trigger, false).withChange(new, trigger, true) }

  suspend fun resetKeyBinding(trigger: Trigger) =
    edit { it.without { o -> o.action == trigger.ident || o.action == trigger.ident.anti() } }

  suspend fun restoreDefaultKeymap() = edit { it.without { true } }

  private suspend fun edit(f: (String) -> String) = change {
    val text = document.text.toString()
    val newText = f(text.ifBlank { KeymapTabEntity.userKeymapTemplate })
    if (newText != text) document[DocumentEntity.textAttr] = Text.fromString(newText)
  }
}

/**
 * One entry of the "keymap" list: its string fields, its place in the text and the comma after it
 * (-1 for none). A new entry has no place.
 */
private class BindingObject(val fields: Map<String, String>, val range: IntRange = IntRange.EMPTY) {
  var comma = -1
  val action get() = fields["action"]
  fun matches(chord: Chord) = (fields[CURRENT_OS.jsonKey] ?: fields["key"])?.compareKey(chord) == true
  override fun toString() = fields.entries.joinToString(", ", "{", "}") { (k, v) -> "${k.quote()}: ${v.quote()}" }
}

private class BindingChain(val objects: Array<BindingObject>) {
  override fun toString() = objects.joinToString(",\n    ")
}

private fun BindingObject.toChain() = BindingChain(arrayOf(this))

// Comments, strings and the punctuation that matters; colons and blanks lie between them.
private val tokenRegex = Regex("""//[^\n]*|/\*.*?\*/|"(?:[^"\\]|\\.)*"|[{}\[\],]""", RegexOption.DOT_MATCHES_ALL)

/**
 * The entries of the top-level "keymap" list, and the offset to append at (after the last entry or
 * after `[`); null when the text has no such list.
 */
private fun String.bindingObjects(): Pair<Int, List<BindingObject>>? {
  val objects = ArrayList<BindingObject>()
  val strings = ArrayList<String>()
  var depth = 0
  var previous = ""
  var list = -1
  var start = 0
  for (match in tokenRegex.findAll(this)) {
    val token = match.value
    val at = match.range.first
    when {
      token.startsWith("/") -> continue
      token == "{" || token == "[" -> {
        if (token == "[" && depth == 1 && previous == "keymap".quote()) list = at
        else if (list >= 0 && depth == 2) { start = at; strings.clear() }
        depth++
      }
      token == "}" || token == "]" -> {
        depth--
        if (list >= 0 && depth == 2) objects += BindingObject(strings.chunked(2).associate { it.first().unquote() to it.last().unquote() }, start..at)
        if (list >= 0 && depth == 1) return (objects.lastOrNull()?.range?.last ?: list) + 1 to objects
      }
      token == "," -> if (list >= 0 && depth == 2) objects.lastOrNull()?.comma = at
      list >= 0 && depth == 3 -> strings += token
    }
    previous = token
  }
  return null
}

/**
 * Drops the entries [drop] picks, each with its blank lead and one comma, the one after it or else the
 * one before it; comments stay.
 */
private tailrec fun String.without(drop: (BindingObject) -> Boolean): String {
  val objects = bindingObjects()?.second.orEmpty()
  val i = objects.indexOfLast(drop)
  if (i < 0) return this
  val o = objects[i]
  val from = substring(0, o.range.first).trimEnd().length
  val text = removeRange(from, (if (o.comma >= 0) o.comma else o.range.last) + 1)
  val previousComma = objects.getOrNull(i - 1)?.comma ?: -1
  return (if (o.comma < 0 && previousComma >= 0) text.removeRange(previousComma, previousComma + 1) else text).without(drop)
}

/**
 * Drops the user's opposite entry for the chord and trigger if there is one (a removal when adding,
 * an addition when removing), else appends the entry.
 */
private fun String.withChange(chord: Chord, trigger: Trigger, isAddition: Boolean): String {
  val undone = without { it.action == (if (isAddition) trigger.ident.anti() else trigger.ident) && it.matches(chord) }
  if (undone != this) return undone
  val (end, objects) = bindingObjects() ?: return this
  val action = if (isAddition) trigger.ident else trigger.ident.anti()
  val entry = BindingObject(mapOf("key" to chord.toKeymapRepresentation(), "action" to action)).toChain()
  return substring(0, end) + (if (objects.isEmpty()) "" else ",") + "\n    " + entry + substring(end)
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
