// Stand-in for the host editor's API, for the keymap plug-in: editors on documents.
package fleet.frontend.editor

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import fleet.common.document.DocumentEntity
import fleet.frontend.layout.LayoutEntity

data class EditorLayoutEntity(override val eid: EID) : Entity {
  companion object : EntityType<EditorLayoutEntity>(EditorLayoutEntity::class, ::EditorLayoutEntity) {
    val documentAttr = requiredRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE_BY)
  }

  val document by documentAttr
}

/** The window tab that holds this editor. */
fun EditorLayoutEntity.ownerViewEntity(): LayoutEntity? = entity(LayoutEntity.contentAttr, this)
