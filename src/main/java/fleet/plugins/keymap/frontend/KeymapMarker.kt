/*
 * Flags a document as a keymap. The plugin's worker creates one marker per keymap document, and
 * the descriptor lookup checks whether one exists.
 */
package fleet.plugins.keymap.frontend

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.common.document.DocumentEntity

internal data class KeymapMarker(override val eid: EID) : Entity {
  companion object : EntityType<KeymapMarker>(KeymapMarker::class, ::KeymapMarker) {
    val documentAttr = requiredRef<DocumentEntity>("document", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
  }
}
