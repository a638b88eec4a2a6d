/*
 * Runs the console host end to end: with no user keymap, bindings lists the bundled DEFAULT
 * entries, run and press both perform the bound action, and a mistyped command or malformed
 * argument prints a single error line while later commands still work.
 */
package fleet.plugins.keymap.frontend

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConsoleTest : HostTest() {
  @Test
  fun `the active keymap is built from the bundled default and a chord performs what it binds`() {
    start()
    assertTrue("ctrl+c  copy  DEFAULT" in console("bindings"))
    assertEquals("performed edit/copy", console("run copy").trim())
    assertEquals("performed edit/copy", console("press ctrl+c").trim())
  }

  @Test
  fun `a typo or a bad argument is reported in one line and the console goes on`() {
    start()
    assertEquals("error: unknown command `bindngs`", console("bindngs").trim())
    assertEquals("error: missing or bad <line>:<column>", console("complete 3").trim())
    assertEquals("ctrl+f  find  DEFAULT", console("bindings find").trim())
  }
}
