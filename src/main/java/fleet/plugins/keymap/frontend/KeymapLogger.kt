/*
 * Holds one logger for this code, created on its first use.
 */
package fleet.plugins.keymap.frontend

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

internal object KeymapLogger {
  val log: KLogger by lazy { KLoggers.logger(KeymapLogger::class) }
}
