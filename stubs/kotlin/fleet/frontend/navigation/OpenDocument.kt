// Stand-in for the host editor's API, for the keymap plug-in: opening documents of files, local documents.
package fleet.frontend.navigation

import andel.text.Text
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.api.readFile
import fleet.api.unwrap
import fleet.common.document.DocumentEntity
import fleet.common.document.DocumentFileEntity
import fleet.common.document.savedText
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.localHost
import fleet.frontend.localHostId
import fleet.kernel.change
import java.nio.file.Files
import java.nio.file.Path

private var lastOpened: DocumentEntity? = null

/** The document last opened, while it exists: what `complete` and `check` work on. */
fun lastOpenedDocument(): DocumentEntity? = lastOpened?.takeIf { it.exists() }

/** Finds the document of the file at [address], or loads it, and runs [f] on it. */
suspend fun <T> openTextDocument(address: FileAddress, f: suspend (DocumentEntity) -> T): T {
  val doc = entity(DocumentFileEntity.fileAddressAttr, address)?.document ?: run {
    val text = localHost().fs.readFile(address.path).unwrap().decodeToString()
    change {
      entity(DocumentFileEntity.fileAddressAttr, address)?.document ?: DocumentEntity.new { doc ->
        savedText[doc.eid] = text
        doc[DocumentEntity.textAttr] = Text.fromString(text)
        DocumentFileEntity.new {
          it[DocumentFileEntity.fileAddressAttr] = address
          it[DocumentFileEntity.documentAttr] = doc
        }
      }
    }
  }
  lastOpened = doc
  return f(doc)
}

fun ChangeScope.createLocalDocument(text: Text): DocumentEntity = DocumentEntity.new { it[DocumentEntity.textAttr] = text }

/** The console's `open <path>`: opens an editor on the file. */
suspend fun openCommand(path: String) {
  val file = Path.of(path).toAbsolutePath().normalize()
  require(Files.isRegularFile(file)) { "no such file: $path" }
  val address = FileAddress(localHostId, ProtocolPath.of(file.toString()))
  openTextDocument(address) {}
  navigate(address, 0L, ShowOpts(preview = false, setActiveEditor = true, requestFocus = true, windowEntity = lastFocusedWindow()))
}
