// Stand-in for the host editor's API, for the keymap plug-in: view types, showing views, opening editors.
package fleet.frontend.navigation

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import fleet.api.FileAddress
import fleet.frontend.editor.EditorLayoutEntity
import fleet.frontend.editor.ownerViewEntity
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.ToolPosition
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.layout.showTab
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import kotlinx.serialization.KSerializer
import noria.NoriaContext
import noria.model.ThemeKey

class ViewTypeId<T : Entity>(val id: String)

class RenderOptions

/** A registered view type: what its tab shows and how [open] draws a tab's entity. */
class ViewTypeBuilder<T : Entity, L>(val typeId: ViewTypeId<T>, val serializer: KSerializer<L>) {
  var displayName = ""
  var icon: ThemeKey<String>? = null
  var defaultPosition = ToolPosition.MainPanel
  var location: (() -> L)? = null
  var open: (NoriaContext.(T) -> Unit)? = null
  fun defaultLocation(f: () -> L) { location = f }
  fun Open(f: NoriaContext.(T) -> Unit) { open = f }
}

fun <T : Entity, L> ContributionScope.viewType(typeId: ViewTypeId<T>, serializer: KSerializer<L>, f: ViewTypeBuilder<T, L>.() -> Unit) {
  contributions += ViewTypeBuilder(typeId, serializer).apply(f)
}

/** Opens (or brings to front) the tab of [entity] in the last focused window. */
fun <T : Entity> ChangeScope.showView(typeId: ViewTypeId<T>, entity: T) {
  showTab(lastFocusedWindow(), typeId.id, entity)
}

/** Opens an editor on the file's document in the window of [opts], or brings its editor to front. */
suspend fun navigate(address: FileAddress, offset: Long, opts: ShowOpts) = openTextDocument(address) { doc ->
  change {
    val editor = EditorLayoutEntity.all().find { it.document == doc && it.ownerViewEntity()?.window == opts.windowEntity }
      ?: EditorLayoutEntity.new { it[EditorLayoutEntity.documentAttr] = doc }
    showTab(opts.windowEntity, "editor", editor)
  }
  Unit
}
