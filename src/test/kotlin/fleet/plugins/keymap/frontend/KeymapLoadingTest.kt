/*
 * Checks how the active keymap is assembled: a bundled keymap as DEFAULT with user entries layered
 * on as USER, the user file re-read, dropped with a warning or migrated, plug-in new and diff
 * keymaps, the trigger list entity, and applyBindings, parseKeymap and keymapMigration called
 * directly. Expected lines come from the bundled JSON parsed for the running OS, so they hold on
 * any platform.
 */
package fleet.plugins.keymap.frontend

import fleet.frontend.actions.ActionEntity
import fleet.frontend.actions.keyBoundableTriggers
import fleet.frontend.keymap.KeymapOS
import fleet.frontend.keymap.KeymapSource
import fleet.frontend.keymap.KeymapSource.DEFAULT
import fleet.frontend.keymap.KeymapSource.USER
import fleet.kernel.changeNow
import fleet.plugins.keymap.frontend.migration.keymapMigration
import java.nio.file.Files
import java.nio.file.attribute.FileTime
import noria.model.ActionId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class KeymapLoadingTest : HostTest() {
  /** The console's `bindings` lines for a bundled keymap alone, as parsed for the running OS. */
  private fun bundled(id: String) =
    parseKeymap(javaClass.getResource("/fleet/keymap/$id.json")!!.readText(), DEFAULT)
      .map { "${it.binding.chord.toKeymapRepresentation()}  ${it.binding.trigger.id}  DEFAULT" }

  /**
   * Setup commands and bindings run in one console call, giving one line per active binding.
   */
  private fun bindings(vararg before: String) = console(*before, "bindings").trim().lines()

  /** A change as `[-]chord trigger`; a CommonTrigger shows its enum name. */
  private fun show(c: KeymapChange) = (if (c.isAddition) "" else "-") + "${c.binding.chord.toKeymapRepresentation()} ${c.binding.trigger}"

  /**
   * A leading minus makes a removal; the !! fails the test if keymapChange returns null.
   */
  private fun change(key: String, action: String, source: KeymapSource = USER) =
    keymapChange(key, ActionId(action.removePrefix("-")), source, !action.startsWith("-"))!!

  private val copyAlt = """{"key": "ctrl+alt+c", "action": "copy"}"""

  @Test
  fun `user entries change the bundled keymap exactly and the setting switches it`() {
    // Every OS key of the save entry is ctrl+2, so it overrides ctrl+1 on whichever OS runs the
    // test; the comment line must be skipped.
    start(entries(copyAlt, "// a comment", """{"key": "escape", "action": "-cancel"}""",
                  """{"key": "ctrl+1", "linux": "ctrl+2", "mac": "ctrl+2", "win": "ctrl+2", "action": "save"}"""))
    val user = listOf("ctrl+alt+c  copy  USER", "ctrl+2  save  USER")
    // Expected: the bundled lines without escape cancel, which the user entry removes, then the
    // two user additions in file order.
    assertEquals(bundled("fleet") - "escape  cancel  DEFAULT" + user, bindings())
    assertEquals(bundled("vscode") - "escape  cancel  DEFAULT" + user, bindings("set keymap vscode"))
  }

  @Test
  fun `a missing user file means no user changes, an edit is read again and a broken file warns and drops them`() {
    start()
    val default = console("bindings")
    assertFalse("USER" in default)
    Files.createDirectories(userKeymap.parent)
    Files.writeString(userKeymap, entries(copyAlt))
    assertEquals(default + "ctrl+alt+c  copy  USER\n", console("wait", "bindings"))
    assertEquals("no notifications", console("notifications").trim())
    // A top-level array instead of an object counts as broken: bindings fall back to the defaults
    // alone and a Keymap error notification is posted.
    Files.writeString(userKeymap, "[$copyAlt]")
    assertEquals(default, console("wait", "bindings"))
    assertTrue("Keymap: Keymap error" in console("notifications"))
  }

  @Test
  fun `an old keymap id and old action ids are migrated at start, the file rewritten only when changed`() {
    // pc-vscode and copy-to-clipboard are old ids; start rewrites user.json with copy and builds
    // on the vscode keymap.
    start(entries("""{"key": "ctrl+alt+c", "action": "copy-to-clipboard"}"""), keymap = "pc-vscode")
    assertEquals(entries(copyAlt), userJson())
    assertEquals(bundled("vscode") + "ctrl+alt+c  copy  USER", bindings())
    // With the modification time set to 0 and nothing left to migrate, a second start leaves it at
    // 0, so the file is not rewritten.
    Files.setLastModifiedTime(userKeymap, FileTime.fromMillis(0))
    start()
    assertEquals(FileTime.fromMillis(0), Files.getLastModifiedTime(userKeymap))
  }

  @Test
  fun `a registered new keymap is used when the setting names it and a diff keymap binds only free triggers`() {
    start()
    val new = Files.writeString(configDir.resolve("new.json"), entries("""{"key": "ctrl+q", "action": "copy"}"""))
    val diff = Files.writeString(configDir.resolve("diff.json"), entries(copyAlt, """{"key": "ctrl+alt+k", "action": "keymap"}"""))
    val diffLine = "ctrl+alt+k  keymap  PLUGIN_DIFF"
    // The diff keymap's ctrl+alt+c copy entry is not added because copy already has a binding;
    // only the free keymap trigger gets its chord, tagged PLUGIN_DIFF.
    assertEquals(bundled("fleet") + diffLine, bindings("register-keymap mine new $new", "register-keymap more diff $diff"))
    // Naming mine in the setting replaces the bundled keymap entirely, while the diff keymap's
    // line still follows.
    assertEquals(listOf("ctrl+q  copy  PLUGIN_NEW", diffLine), bindings("set keymap mine"))
  }

  @Test
  fun `the trigger list follows the key-boundable triggers`() {
    start()
    val triggers = { TriggerListEntity.singleOrNull()!!.triggers.toList() }
    assertEquals(keyBoundableTriggers(), triggers())
    assertTrue(ActionId("save") in triggers())
    changeNow { ActionEntity.all().single { it.identifier == ActionId("save") }.delete() }
    console("screen")
    assertEquals(keyBoundableTriggers(), triggers())
    assertFalse(ActionId("save") in triggers())
  }

  @Test
  fun `applyBindings removes earlier equal chord and trigger of any source, re-adds after it, keeps duplicates once`() {
    val changes = listOf(change("ctrl+c", "copy", DEFAULT), change("ctrl+v", "paste", DEFAULT), change("ctrl+c", "cut", DEFAULT),
                         change("ctrl+v", "paste", DEFAULT), change("ctrl+c", "-copy"), change("ctrl+c", "copy"), change("ctrl+v", "-copy"))
    // Trace: copy, paste, cut, then the duplicate paste, which keeps its first place; -copy from
    // USER removes DEFAULT ctrl+c copy, so the source does not matter; copy then returns at the
    // end; -copy on ctrl+v matches nothing. Result: paste, cut, copy.
    val expected = listOf(change("ctrl+v", "paste", DEFAULT), change("ctrl+c", "cut", DEFAULT), change("ctrl+c", "copy")).map { it.binding }
    assertEquals(expected, applyBindings(changes))
  }

  @Test
  fun `parseKeymap takes the OS key over key, skips entries without a key or with a bad chord, reads removals and comments`() {
    val text = """{"keymap": [
      // {"key": "ctrl+1", "action": "commented"},
      {"key": "ctrl+a", "mac": "cmd+a", "linux": "alt+a", "action": "a"},
      {"key": "ctrl+b", "action": "-b"},
      {"win": "ctrl+c", "action": "c"},
      {"action": "d"},
      {"key": "ctrl+nosuchkey", "action": "e"},
      {"key": "ctrl+f", "action": "copy"}
    ]}"""
    val parse = { os: KeymapOS -> parseKeymap(text, USER, os).map { show(it) } }
    // On Linux a takes its linux key; c has only a win key and d no key, so both are skipped, and
    // ctrl+nosuchkey fails to parse. Windows has no win key for a, so ctrl+a is used and c is
    // kept.
    assertEquals(listOf("alt+a a", "-ctrl+b b", "ctrl+f Copy"), parse(KeymapOS.LINUX))
    assertEquals(listOf("cmd+a a", "-ctrl+b b", "ctrl+f Copy"), parse(KeymapOS.MACOS))
    assertEquals(listOf("ctrl+a a", "-ctrl+b b", "ctrl+c c", "ctrl+f Copy"), parse(KeymapOS.WINDOWS))
  }

  @Test
  fun `keymapMigration renames action values and removals, leaving comments, other keys and unknown ids as written`() {
    val text = { id: String, removal: String ->
      """{"keymap": [
      // {"key": "ctrl+o", "action": "old"},
      /* "action": "old" */
      {"key": "old", "action": "$id", "note": "\"action\": \"old\""},
      {"key": "ctrl+r", "action" : "$removal"},
      {"key": "ctrl+u", "action":"older"}
    ]}"""
    }
    // Only the action value old is renamed: commented entries, the key whose value is old, the
    // note string holding an escaped "action": "old" and the unknown older stay as written, and
    // -old stays while removals are off.
    assertEquals(text("new", "-old"), keymapMigration(text("old", "-old"), false, mapOf("old" to "new")))
    assertEquals(text("new", "-new"), keymapMigration(text("old", "-old"), true, mapOf("old" to "new")))
  }
}
