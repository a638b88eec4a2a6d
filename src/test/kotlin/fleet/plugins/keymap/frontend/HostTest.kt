/*
 * Points the host at a per-test temporary directory through the keymap.config.dir property,
 * optionally seeds user.json there, then starts it with an optional keymap setting; userKeymap and
 * userJson read that same directory.
 */
package fleet.plugins.keymap.frontend

import fleet.host.execute
import fleet.host.startHost
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import noria.ui.Screen
import org.junit.jupiter.api.io.TempDir

/**
 * Starts the console host on a fresh config dir; [console] runs commands as a user types them and
 * returns what they print.
 */
abstract class HostTest {
  @TempDir
  lateinit var configDir: Path
  val userKeymap: Path get() = configDir.resolve("keymap/user.json")

  fun start(userJson: String? = null, keymap: String? = null) {
    System.setProperty("keymap.config.dir", configDir.toString())
    if (userJson != null) {
      Files.createDirectories(userKeymap.parent)
      Files.writeString(userKeymap, userJson)
    }
    startHost(keymap)
  }

  fun console(vararg lines: String): String {
    val out = ByteArrayOutputStream()
    val stdout = System.out
    // System.out is swapped only while these lines run and restored in finally, even if a command
    // throws.
    System.setOut(PrintStream(out, true))
    try {
      lines.forEach(::execute)
    }
    finally {
      System.setOut(stdout)
    }
    return out.toString()
  }

  fun screen(): String = Screen.render()

  fun userJson(): String = Files.readString(userKeymap)

  /**
   * entries(a, b) gives a five-line object whose keymap array holds a and b, indented four spaces
   * and joined by a comma and newline.
   */
  fun entries(vararg entries: String) = "{\n  \"keymap\": [\n    ${entries.joinToString(",\n    ")}\n  ]\n}\n"
}
