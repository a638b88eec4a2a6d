/*
 * Defines the KeymapFile entity with a list of keymap changes and a keymap loader, both held as
 * transient attributes, plus a serialized KeymapSource. The source attribute is indexed so files
 * can be looked up by it. Every attribute is required and is read through delegated properties.
 */
package fleet.plugins.keymap.frontend

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import fleet.frontend.keymap.KeymapLoader
import fleet.frontend.keymap.KeymapSource

data class KeymapFile(override val eid: Int) : Entity {

  companion object : EntityType<KeymapFile>(KeymapFile::class, ::KeymapFile) {
    val changesAttr = requiredTransient<List<KeymapChange>>("changes")

    val keymapLoaderAttr = requiredTransient<KeymapLoader>("keymapLoader")

    val sourceAttr = requiredValue("source",
                                   KeymapSource.serializer(),
                                   Indexing.INDEXED)
  }

  val changes by changesAttr
  val keymapLoader by keymapLoaderAttr
  val source by sourceAttr
}
