// Stand-in for the host editor's API, for the keymap plug-in: loggers writing to stderr.
package fleet.util.logging

import kotlin.reflect.KClass

/** Debug and trace lines show only with -Dkeymap.debug=true. */
class KLogger(private val name: String) {
  private val verbose = System.getProperty("keymap.debug") == "true"

  private fun log(level: String, message: Any?, t: Throwable? = null) {
    System.err.println("[$level] $name: $message" + (t?.let { " ($it)" } ?: ""))
  }

  fun trace(message: () -> Any?) { if (verbose) log("trace", message()) }
  fun debug(message: String) { if (verbose) log("debug", message) }
  fun debug(message: () -> Any?) { if (verbose) log("debug", message()) }
  fun info(message: String) = log("info", message)
  fun info(message: () -> Any?) = log("info", message())
  fun warn(message: () -> Any?) = log("warn", message())
  fun error(t: Throwable, message: () -> Any?) = log("error", message(), t)
}

object KLoggers {
  fun logger(kclass: KClass<*>): KLogger = KLogger(kclass.simpleName ?: "?")
}
