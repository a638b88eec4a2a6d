/*
 * Checks the Add and Replace Shortcut dialogs through the console, and JsonKeymapChanger directly
 * on an in-memory document: which chords Save accepts, what it writes to user.json, and how add,
 * remove, replace, reset and restore rewrite the JSON text while comments stay.
 */
package fleet.plugins.keymap.frontend

import andel.text.Text
import fleet.frontend.navigation.createLocalDocument
import fleet.kernel.change
import kotlinx.coroutines.runBlocking
import noria.model.ActionId
import noria.model.CommonTrigger
import noria.ui.events.Chord
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ShortcutDialogTest : HostTest() {
  private val paste = """{"key": "ctrl+alt+p", "action": "paste"}"""

  /**
   * Gives an empty string while no dialog is on screen, because substringAfter falls back to its
   * second argument.
   */
  private fun dialog() = screen().substringAfter("--- dialog ---\n", "")

  private fun openMenuItem(search: String, row: String, item: String) = console("run keymap", "type $search", "rclick $row", "click $item")

  @Test
  fun `Add Shortcut on an unbound action saves the pressed chord as one entry and closes the dialog`() {
    start(entries(paste))
    openMenuItem("open keymap", "Open Keymap File", "Add Shortcut…")
    assertTrue("Select shortcut for ‘Open Keymap File’:\n  Press key combination\n  [Cancel]  [Save] (disabled)" in dialog())
    console("press ctrl+alt+o", "click Save")
    assertEquals(entries(paste, """{"key": "ctrl+alt+o", "action": "open-keymap"}"""), userJson())
    assertEquals("", dialog())
    // The new entry is appended after the existing one, the dialog closes, and after wait the
    // binding is active as USER.
    assertEquals("ctrl+alt+o  open-keymap  USER", console("wait", "bindings open-keymap").trim())
  }

  @Test
  fun `a chord bound to the action blocks Save, one bound elsewhere warns, and Cancel or Escape write nothing`() {
    start(entries(paste))
    openMenuItem("copy", "Copy", "Add Shortcut…")
    console("press ctrl+c")
    // A chord the action already has is marked (!) and blocks Save; a chord bound to another
    // action only warns, and Save stays enabled.
    assertTrue("Ctrl+C (!)\n  <warning>  Shortcut is already used for this action\n  [Cancel]  [Save] (disabled)" in dialog())
    console("click Cancel")
    assertEquals("", dialog())
    console("rclick Copy", "click Add Shortcut…", "press ctrl+alt+p")
    assertTrue(dialog().endsWith("Ctrl+Alt+P\n  <warning>  This shortcut may conflict with ‘Paste’\n  [Cancel]  [Save]"))
    console("press escape")
    assertEquals("", dialog())
    assertEquals(entries(paste), userJson())
  }

  @Test
  fun `Replace on a default binding shows the old chord and saves its removal and the new chord`() {
    start(entries(paste))
    openMenuItem("copy", "Copy", "Replace Ctrl+C Shortcut…")
    assertTrue("Replace Shortcut\n  Select shortcut for ‘Copy’:\n  Ctrl+C\n  [Cancel]  [Save] (disabled)" in dialog())
    console("press ctrl+alt+c", "click Save")
    // Replacing a default chord writes its removal, then the new chord.
    assertEquals(entries(paste, """{"key": "ctrl+c", "action": "-copy"}""", """{"key": "ctrl+alt+c", "action": "copy"}"""), userJson())
    assertEquals("", dialog())
  }

  @Test
  fun `goto opens Add Shortcut for the action on the user keymap, created from the template`() {
    start()
    console("goto find")
    assertTrue(dialog().startsWith("  Add Shortcut\n  Select shortcut for ‘Find’:"))
    // The user file is created from the template before the dialog saves into it.
    assertEquals(KeymapTabEntity.userKeymapTemplate, userJson())
    console("press ctrl+alt+f", "click Save")
    assertTrue("""[
    {"key": "ctrl+alt+f", "action": "find"}
  ]""" in userJson())
  }

  @Test
  fun `the dialog records up to three inputs but no modifier alone, warns of a typed first key, and a fourth starts over`() {
    start()
    console("goto find")
    // Shift alone is ignored, so a, mouse4 and ctrl+shift+b fill the three inputs; the first is a
    // plain letter, which brings the typing warning.
    assertEquals("", console("press a", "press shift", "press mouse4", "press ctrl+shift+b"))
    assertTrue("  A,Mouse4,Ctrl+Shift+B\n  <warning>  This shortcut may prevent typing of 'a'\n" in dialog())
    console("press ctrl+d")
    // The fourth input starts over with just Ctrl+D, no warning and Save enabled.
    assertTrue(dialog().endsWith("  Ctrl+D\n  [Cancel]  [Save]"))
  }

  /**
   * Creates a local document from text, runs the changer's suspending calls on it inside
   * runBlocking and returns the resulting text.
   */
  private fun edit(text: String, f: suspend JsonKeymapChanger.() -> Unit): String = runBlocking {
    val document = change { createLocalDocument(Text.fromString(text)) }
    JsonKeymapChanger(document).f()
    document.text.toString()
  }

  private fun chord(s: String) = Chord.fromKeymapRepresentation(s).getOrThrow()

  private val commented = """
    |{
    |  // mine, not {"key": "ctrl+f", "action": "find"}
    |  "keymap": [
    |    {"key": "ctrl+k", "action": "-find"}, // no find on ctrl+k
    |    /* {"key": "ctrl+t", "action": "find"}, */
    |    // undo twice
    |    {"key": "ctrl+u", "action": "undo"},
    |    {"key": "ctrl+k", "action": "find"}
    |  ]
    |}
    |""".trimMargin()

  @Test
  fun `adding or removing a chord undoes the user's opposite entry, else appends one`() {
    start()
    // ctrl+k find removes the user's -find entry, its opposite, instead of appending one; that
    // entry's trailing comment moves up to the "[" line.
    assertEquals(commented.replace("""
    {"key": "ctrl+k", "action": "-find"}, // no find on ctrl+k""", " // no find on ctrl+k"),
      edit(commented) { addBinding(chord("ctrl+k"), ActionId("find")) })
    // Removing ctrl+u from Undo deletes the user's undo entry and keeps the // undo twice comment
    // above it.
    assertEquals(commented.replace("""
    {"key": "ctrl+u", "action": "undo"},""", ""),
      edit(commented) { removeKeyBinding(chord("ctrl+u"), CommonTrigger.Undo) })
    // With no user entry for copy, replace appends a removal and then an addition after the last
    // entry, adding a comma to that entry.
    assertEquals(commented.replace("""find"}
  ]""", """find"},
    {"key": "ctrl+c", "action": "-copy"},
    {"key": "ctrl+alt+c", "action": "copy"}
  ]"""), edit(commented) { replaceBinding(chord("ctrl+c"), chord("ctrl+alt+c"), CommonTrigger.Copy) })
  }

  @Test
  fun `reset drops every user entry of one trigger and restore drops them all, comments stay`() {
    start()
    // Both ctrl+k find entries go, the commented-out find entries stay, and the undo entry, now
    // last, loses its comma.
    assertEquals("""
      |{
      |  // mine, not {"key": "ctrl+f", "action": "find"}
      |  "keymap": [ // no find on ctrl+k
      |    /* {"key": "ctrl+t", "action": "find"}, */
      |    // undo twice
      |    {"key": "ctrl+u", "action": "undo"}
      |  ]
      |}
      |""".trimMargin(), edit(commented) { resetKeyBinding(ActionId("find")) })
    assertEquals("""
      |{
      |  // mine, not {"key": "ctrl+f", "action": "find"}
      |  "keymap": [ // no find on ctrl+k
      |    /* {"key": "ctrl+t", "action": "find"}, */
      |    // undo twice
      |  ]
      |}
      |""".trimMargin(), edit(commented) { restoreDefaultKeymap() })
  }
}
