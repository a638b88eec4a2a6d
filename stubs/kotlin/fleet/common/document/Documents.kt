// Stand-in for the host editor's API, for the keymap plug-in: documents, their files, retainers and autosave.
package fleet.common.document

import andel.text.Text
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.api.workspace.document.MediaType
import fleet.kernel.change
import java.nio.file.Files
import java.nio.file.Path

data class DocumentEntity(override val eid: EID) : Entity {
  companion object : EntityType<DocumentEntity>(DocumentEntity::class, ::DocumentEntity) {
    val textAttr = requiredTransient<Text>("text")
  }

  val text by textAttr
  val fileAddress: FileAddress? get() = entity(DocumentFileEntity.documentAttr, this)?.fileAddress
  val mediaType: MediaType get() = getMediaType(fileAddress)
}

fun getMediaType(address: FileAddress?): MediaType = when (address?.path?.segments?.lastOrNull()?.substringAfterLast('.', "")) {
  "json" -> MediaType("text", "json")
  else -> MediaType("text", "plain")
}

data class DocumentFileEntity(override val eid: EID) : Entity {
  companion object : EntityType<DocumentFileEntity>(DocumentFileEntity::class, ::DocumentFileEntity) {
    val fileAddressAttr = requiredValue("fileAddress", FileAddress.serializer(), Indexing.INDEXED)
    val documentAttr = requiredRef<DocumentEntity>("document", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
  }

  val fileAddress by fileAddressAttr
  val document by documentAttr
}

data class DocumentRetainerEntity(override val eid: EID) : Entity {
  companion object : EntityType<DocumentRetainerEntity>(DocumentRetainerEntity::class, ::DocumentRetainerEntity) {
    val documentAttr = requiredRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE_BY)
  }

  val document by documentAttr
}

fun ChangeScope.DocumentRetainer(document: DocumentEntity): DocumentRetainerEntity =
  DocumentRetainerEntity.new { it[DocumentRetainerEntity.documentAttr] = document }

fun documentEntityTypes(): List<EntityType<*>> = listOf(DocumentEntity, DocumentFileEntity, DocumentRetainerEntity)

/** The text each file-backed document last had in common with its file. */
internal val savedText = HashMap<EID, String>()

private fun DocumentFileEntity.nio(): Path = fileAddress.path.nio()

/** After each change: a file-backed document whose text changed is written back to its file. */
fun autosaveDocuments() {
  DocumentFileEntity.all().forEach { f ->
    val text = f.document.text.toString()
    if (savedText[f.document.eid] != text) {
      Files.writeString(f.nio(), text)
      savedText[f.document.eid] = text
    }
  }
}

/** Reloads the text of each file-backed document whose file changed on disk. */
internal suspend fun reloadChangedDocuments() {
  DocumentFileEntity.all().forEach { f ->
    val disk = runCatching { Files.readString(f.nio()) }.getOrNull() ?: return@forEach
    if (disk != savedText[f.document.eid]) {
      savedText[f.document.eid] = disk
      change { f.document[DocumentEntity.textAttr] = Text.fromString(disk) }
    }
  }
}
