/*
 * Declares a singleton ConfigSchemaKind with no members of its own.
 */
package fleet.plugins.keymap.frontend

import fleet.schema.protocol.ConfigSchemaKind

object ActionKind : ConfigSchemaKind
