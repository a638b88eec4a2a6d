/*
 * Drives the keymap view through the console: opening it, its rows, search by text or by recorded
 * chord, the row and settings menus, and the user.json text each menu action leaves. Rows are
 * screen lines starting with "* ", and the search field is the first line with "[input:".
 */
package fleet.plugins.keymap.frontend

import fleet.frontend.actions.keyBoundableTriggers
import java.nio.file.Files
import noria.model.ActionId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class KeymapViewTest : HostTest() {
  private val copyAlt = """{"key": "ctrl+alt+c", "action": "copy"}"""
  private val noPaste = """{"key": "ctrl+v", "action": "-paste"}"""

  private fun rows() = screen().lines().filter { it.startsWith("* ") }

  private fun field() = screen().lines().first { "[input:" in it }

  @Test
  fun `open-keymap creates user json from the template once and keeps a hand edit`() {
    start()
    console("run open-keymap")
    assertEquals(KeymapTabEntity.userKeymapTemplate, userJson())
    Files.writeString(userKeymap, entries(copyAlt))
    // open-keymap writes the template only while no user file exists; this second run keeps the
    // hand edit, and the view shows its chord.
    console("run open-keymap")
    assertEquals(entries(copyAlt), userJson())
    assertTrue("ctrl+alt+c" in screen())
  }

  @Test
  fun `keymap lists every key-boundable trigger, bound ones first by id, with their chords`() {
    start()
    console("run keymap")
    val rows = rows()
    assertEquals(keyBoundableTriggers().size, rows.size)
    assertEquals("* Cancel  Escape", rows[0])
    assertTrue("* Help | Keymap Reference  Ctrl+K,Ctrl+H" in rows)
    // Rows with a chord contain two spaces, and the last of them comes before the unbound Edit |
    // Copy row, so bound triggers are listed first.
    assertTrue(rows.indexOfLast { "  " in it } < rows.indexOf("* Edit | Copy"))
    assertEquals(KeymapTabEntity.userKeymapTemplate, userJson())
  }

  @Test
  fun `search by action or by a pressed chord, double Escape back, no match in error style, Escape clears`() {
    start()
    console("run keymap", "type redo")
    assertEquals(listOf("* Redo  Ctrl+Shift+Z", "* Edit | Redo"), rows())
    // Clicking the keymap toggle switches the field to chord search, with its own placeholder.
    console("click keymap")
    assertEquals("<search>  [input: (Search shortcuts)] (focused)  [<keymap> on]", field())
    console("press ctrl+k ctrl+h")
    assertEquals(listOf("* Help | Keymap Reference  Ctrl+K,Ctrl+H"), rows())
    console("press tab")
    assertTrue("[input: \"Ctrl+K,Ctrl+H\"]" in field())
    console("press escape", "press ctrl+c", "press escape")
    // An Escape pressed after another chord is recorded as the Escape chord; the next Escape
    // leaves chord search for action search.
    assertTrue("[input: \"Escape\"] (focused)  [<keymap> on]" in field())
    console("press escape")
    assertEquals("<search>  [input: (Search actions)] (focused)  [<keymap> off]", field())
    console("type zzz")
    // Text matching no action marks the field (error) and leaves no rows; Escape then clears it
    // and every row returns.
    assertEquals("<search>  [input: \"zzz\"] (error) (focused)  [<keymap> off]", field())
    assertEquals(listOf<String>(), rows())
    console("press escape")
    assertEquals(keyBoundableTriggers().size, rows().size)
  }

  @Test
  fun `row menu removes a chord and resets only a trigger the user changed`() {
    start(entries(copyAlt))
    console("run keymap", "rclick Paste", "click Add Shortcut…")
    assertTrue("--- dialog ---\n  Add Shortcut\n" in screen())
    console("press escape", "rclick Paste", "click Replace Ctrl+V Shortcut…")
    assertTrue("--- dialog ---\n  Replace Shortcut\n" in screen())
    console("press escape", "hover Paste", "click moreVertical")
    // Reset is disabled for Paste because the user file has no Paste entry yet.
    assertTrue("- Reset Shortcuts (disabled)" in screen())
    console("click Remove Ctrl+V", "wait")
    assertEquals("* Paste", rows().first { it.startsWith("* Paste") }.substringBefore("  ("))
    // Removing a default chord appends a user removal entry after the existing entry.
    assertEquals(entries(copyAlt, noPaste), userJson())
    console("rclick Copy", "click Reset Shortcuts")
    // Reset on Copy drops only Copy's user entry and keeps the Paste removal.
    assertEquals(entries(noPaste), userJson())
  }

  @Test
  fun `settings menu restores defaults only on yes and opens the keymap reference`() {
    start(entries(copyAlt, noPaste))
    console("run keymap", "click moreVertical", "click Restore All Defaults", "click Cancel")
    assertEquals(entries(copyAlt, noPaste), userJson())
    console("click moreVertical", "click Restore All Defaults", "click Restore")
    // Restore leaves the keymap array empty, with its closing bracket on the next line.
    assertEquals("{\n  \"keymap\": [\n  ]\n}\n", userJson())
    assertEquals("the keymap reference (PDF) would open now", console("click moreVertical", "click Keymap Reference").trim())
  }

  @Test
  fun `the view's reported action ids are key-boundable triggers`() {
    start()
    assertTrue(ActionId("keymap-editor/clear-input") in keyBoundableTriggers())
    console("run keymap", "type clear-input")
    assertEquals(listOf("* Keymap Editor | Clear Input"), rows())
  }

  @Test
  fun `removing the user's own chord drops its entry and keeps the comments`() {
    val text = "{\n  // mine\n  \"keymap\": [\n    // alt copy\n    $copyAlt, // trailing\n    $noPaste\n  ]\n}\n"
    start(text)
    console("run keymap", "rclick Copy", "click Remove Ctrl+Alt+C")
    // The entry goes with its preceding newline and indent, so its trailing comment joins the //
    // alt copy line above.
    assertEquals(text.replace("\n    $copyAlt,", ""), userJson())
  }

  @Test
  fun `presentable names prefix a two-segment ident's plug-in and uppercase required words`() {
    // ai-tools/ask-ai-now gets its first segment as an AI Tools | prefix and the word ai as AI,
    // while the ai inside maintain stays lower case.
    assertEquals("AI Tools | Ask AI Now", ActionId("ai-tools/ask-ai-now").presentableName(emptyMap()))
    assertEquals("Maintain Paint", ActionId("maintain-paint").presentableName(emptyMap()))
  }
}
