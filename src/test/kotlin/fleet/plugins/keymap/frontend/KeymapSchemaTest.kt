/*
 * Checks the keymap JSON schema through the console: which files get it, what complete offers at a
 * line:column, and what check reports as start-end ranges with a message, where the end column is
 * one past the last character.
 */
package fleet.plugins.keymap.frontend

import fleet.frontend.actions.keyBoundableTriggers
import java.nio.file.Files
import noria.ui.events.Chord
import noria.windowManagement.api.KeyModifier
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class KeymapSchemaTest : HostTest() {
  private val unknown = "Unknown action: no-such-action"
  private val extra = "Error: Cannot use more than one non-modifier key or mouse button in a single user input - Use spaces to separate Emacs-style chord steps"

  /** The items `complete` lists, each split at ` | `. */
  private fun complete(at: String) = console("complete $at").trim().lines().drop(1).map { it.trim().split(" | ") }

  @Test
  fun `user json and an open JSON file holding only a keymap key get the schema, other JSON files none`() {
    start(entries("""{"action": "no-such-action"}"""))
    assertTrue(unknown in console("open $userKeymap", "check"))
    val mine = configDir.resolve("mine.json")
    Files.writeString(mine, entries("""{"action": "no-such-action"}"""))
    // Another open JSON file gets the schema while keymap is its only top-level key, also after a
    // valid entry is added.
    assertTrue(unknown in console("open $mine", "wait", "check"))
    Files.writeString(mine, entries("""{"action": "copy"}""", """{"action": "no-such-action"}"""))
    assertTrue(unknown in console("wait", "check"))
    // Renaming the key to keymaps, or a second key x in other.json, leaves the file without the
    // schema: no problems, no completion.
    Files.writeString(mine, entries("""{"action": "no-such-action"}""").replace("keymap", "keymaps"))
    assertEquals("no problems\nno completion at 3:17", console("wait", "check", "complete 3:17").trim())
    val other = configDir.resolve("other.json")
    Files.writeString(other, """{"keymap": [{"action": "no-such-action"}], "x": 1}""")
    assertEquals("no problems\nno completion at 1:25", console("open $other", "wait", "check", "complete 1:25").trim())
  }

  @Test
  fun `completion lists triggers in actions, key and modifier names in keys, whole entries at a new entry`() {
    // In this text 3:14 falls inside the empty key string, 3:28 inside the empty action string and
    // 4:5 on the blank entry line.
    start(entries("""{"key": "", "action": ""}""", ""))
    console("open $userKeymap")
    val ids = keyBoundableTriggers().map { it.ident }
    assertEquals(ids, complete("3:28").map { it[0] })

    val (modifiers, keys) = complete("3:14").partition { it[1] == "modifier" }
    assertEquals(KeyModifier.entries.flatMap { it.aliases.toList() }.toSet(), modifiers.map { it[0] }.toSet())
    assertTrue(keys.map { it[0] }.containsAll(listOf("a", "f5", "escape", "mouse3")))
    // Every offered key name must parse after ctrl+, so completion lists only keys the chord
    // parser accepts.
    keys.forEach { assertTrue(Chord.fromKeymapRepresentation("ctrl+${it[0]}").isSuccess, it[0]) }

    val entries = complete("4:5")
    assertEquals(ids, entries.map { it[0].substringBefore(" (") })
    // A whole-entry item shows the default chord in its label, the trigger's index as its
    // priority, and a snippet with numbered placeholders for key and action.
    assertTrue(listOf("copy (Ctrl+C)", "Copy", "priority ${ids.indexOf("copy")}", """// "Copy"\n{"key": "${'$'}{1:ctrl+c}", "action": "${'$'}{2:copy}"}""") in entries)
  }

  @Test
  fun `check reports an unknown action, each extra key of a step and a bad mouse button, with their ranges`() {
    start(entries("""{"key": "ctrl+a+b", "action": "no-such-action"}""", """{"key": "mouse0", "action": "-copy"}"""))
    // In ctrl+a+b, starting at column 14, both a (19) and b (21) are flagged, so every
    // non-modifier key of an over-full step is reported; for mouse0 only its digit, column 19, is
    // marked.
    assertEquals("""
      3:19-3:20 $extra
      3:21-3:22 $extra
      3:36-3:50 Error: $unknown
      4:19-4:20 Error: Cannot parse mouse button `mouse0`
    """.trimIndent(), console("open $userKeymap", "check").trim())
    Files.writeString(userKeymap, entries("""{"key": "ctrl+k ctrl+s", "mac": "cmd+mouse3", "action": "copy"}"""))
    assertEquals("no problems", console("screen", "check").trim())
  }

  @Test
  fun `binding check keeps offsets across extra spaces and steps, passes modifier-only steps and mouse3`() {
    start(entries("""{"key": "  ctrl+a+b   shift+k+mouse0  ctrl+shift  mouse3 alt+mouse0 ", "action": "copy"}"""))
    // Leading spaces count, so a and b sit at 21 and 23; in shift+k+mouse0 both k and all of
    // mouse0 are extra rather than a bad button; ctrl+shift and mouse3 pass; the last mouse0 digit
    // is column 71.
    assertEquals("""
      3:21-3:22 $extra
      3:23-3:24 $extra
      3:33-3:34 $extra
      3:35-3:41 $extra
      3:71-3:72 Error: Cannot parse mouse button `mouse0`
    """.trimIndent(), console("open $userKeymap", "check").trim())
  }
}
