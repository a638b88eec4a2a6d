/*
 * Singleton marking keymap entries as a config schema kind; it adds no members.
 */
package fleet.plugins.keymap.frontend

import fleet.schema.protocol.ConfigSchemaKind

object KeymapEntryKind : ConfigSchemaKind {
}
