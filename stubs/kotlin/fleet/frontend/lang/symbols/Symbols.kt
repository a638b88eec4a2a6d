// Stand-in for the host editor's API, for the keymap plug-in: which JSON nodes are symbols, and their names.
package fleet.frontend.lang.symbols

import fleet.common.document.DocumentEntity
import fleet.schema.common.api.ConfigZipper

/** A property is a symbol named by its key as written, quotes kept. */
fun DocumentEntity.nodeToAspect(): (ConfigZipper) -> String? =
  { z -> if ((z as? ConfigZipper.Node)?.kind == ':') z.childAt(0).toString() else null }
