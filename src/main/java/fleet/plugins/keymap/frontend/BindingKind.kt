/*
 * Declares an empty marker object that implements ConfigSchemaKind.
 */
package fleet.plugins.keymap.frontend

import fleet.schema.protocol.ConfigSchemaKind

object BindingKind : ConfigSchemaKind
