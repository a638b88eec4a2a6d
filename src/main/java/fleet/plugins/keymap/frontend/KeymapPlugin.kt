package fleet.plugins.keymap.frontend

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.api.workspace.document.MediaType
import fleet.common.document.DocumentFileEntity

/**
 * True if any document for this address carries a KeymapMarker; false when no document is loaded.
 */
private fun wasMarkedAsKeymap(fileAddress: FileAddress): Boolean {
  return entities(DocumentFileEntity.fileAddressAttr, fileAddress).mapNotNull {
    it.document
  }.any {
    entity(KeymapMarker.DocumentAttr, it) != null
  }
}

private val JsonMediaType: MediaType = MediaType("text", "json")
