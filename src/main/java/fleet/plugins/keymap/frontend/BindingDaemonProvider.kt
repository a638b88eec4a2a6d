/*
 * Validates a keymap binding string and reports error highlights. processChords walks the text and
 * passes each whitespace-separated chord and its start offset to the callback in subscribe, which
 * keeps the non-modifier identifiers with their offsets. A chord with more than one non-modifier
 * flags each of them, and a lone mouse identifier needs a positive integer suffix. The flow emits
 * the collected highlights once, as one list.
 */
package fleet.plugins.keymap.frontend

import fleet.schema.common.api.ConfigZipper
import fleet.schema.frontend.api.ConfigSchemaDaemon
import fleet.schema.frontend.api.ConfigSchemaDaemon.Highlight.Severity
import fleet.schema.frontend.api.ConfigSchemaDaemonProvider
import fleet.schema.frontend.api.ConfigSchemaLocation
import fleet.schema.frontend.api.ConfigSchemaLocation.Range
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import noria.ui.events.Input

object BindingDaemonProvider : ConfigSchemaDaemonProvider {
  override fun subscribe(zip: ConfigZipper): Flow<List<ConfigSchemaDaemon>> = flow {
    // Only primitive zippers are handled, since Range needs the primitive; any other zipper kind
    // makes this cast throw.
    val primitive = zip as ConfigZipper.Primitive
    val text = zip.content
    val daemons = mutableListOf<ConfigSchemaDaemon>()
    text.processChords { offset, chord ->
      val identifiers = buildList {
        var offset = offset
        Input.splitPresentationTextIntoIdentifiers(chord).forEach { identifier ->
          if (identifier !in modifierIdentifiers) {
            add(offset to identifier)
          }
          // Offsets assume exactly one separator character between identifiers, so identifiers
          // ctrl and k from a chord at 0 put k at offset 5.
          offset += identifier.length + 1
        }
      }

      if (identifiers.size > 1) {
        identifiers.forEach { (offset, identifier) ->
          daemons += moreThanOneNonModifier(Range(primitive, offset, offset + identifier.length))
        }
      }
      else {
        // A chord made only of modifiers yields no identifiers and is skipped.
        val (offset, identifier) = identifiers.singleOrNull() ?: return@processChords

        if (identifier.startsWith("mouse")) {
          // mouse3 passes, while mouse0 or mousex get an error that spans only the text after
          // mouse.
          val suffix = identifier.drop(5).toIntOrNull()
          if (suffix == null || suffix <= 0) {
            daemons += unknownMouseButton(Range(primitive, offset + 5, offset + identifier.length), identifier)
          }
        }

      }
    }
    emit(daemons)
  }

  private suspend fun String.processChords(chordProcessor: suspend (Int, CharSequence) -> Unit) {
    val chordBuilder = StringBuilder()
    var chordStartIndex = 0
    for (i in indices) {
      val c = this[i]
      if (!c.isWhitespace()) {
        chordBuilder.append(c)
      }
      else if (chordBuilder.isNotEmpty()) {
        // The callback receives the live builder, so it must finish with it before the builder is
        // cleared.
        chordProcessor(chordStartIndex, chordBuilder)
        // Skips the chord and the whitespace that ended it, so in "a  b" the chord b starts at 3.
        chordStartIndex += chordBuilder.length + 1
        chordBuilder.clear()
      }
      else {
        chordStartIndex++ // skip whitespaces
      }
    }

    // Flushes a final chord that has no whitespace after it.
    if (chordBuilder.isNotEmpty()) {
      chordProcessor(chordStartIndex, chordBuilder)
    }
  }

  private fun moreThanOneNonModifier(location: ConfigSchemaLocation): ConfigSchemaDaemon.Highlight =
    ConfigSchemaDaemon.Highlight(location, Severity.Error, "Cannot use more than one non-modifier key or mouse button in a single user input - Use spaces to separate Emacs-style chord steps")

  private fun unknownMouseButton(location: ConfigSchemaLocation, identifier: String): ConfigSchemaDaemon.Highlight =
    ConfigSchemaDaemon.Highlight(location, Severity.Error, "Cannot parse mouse button `$identifier`")


  internal val modifierIdentifiers = arrayOf("shift",
    "cmd", "command", "win", "windows", "super", "logo", "os", "alt", "option", "ctrl", "control",
    "altgr", "altgraph", "fn", "function", "globe", "meta", "hyper",
  )
}
