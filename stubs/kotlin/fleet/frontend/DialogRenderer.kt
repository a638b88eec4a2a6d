// Stand-in for the host editor's API, for the keymap plug-in: registering how a dialog kind is drawn.
package fleet.frontend

import com.jetbrains.rhizomedb.Entity
import fleet.frontend.layout.DialogEntity
import fleet.frontend.layout.DialogKey
import fleet.frontend.layout.DialogOptions
import fleet.kernel.plugins.ContributionScope
import noria.NoriaContext

class DialogRendererContribution<T : Entity>(
  val key: DialogKey<T>, val modal: () -> DialogOptions, val content: NoriaContext.(DialogEntity<T>) -> Unit,
)

fun <T : Entity> ContributionScope.dialogRenderer(key: DialogKey<T>, modal: () -> DialogOptions, content: NoriaContext.(DialogEntity<T>) -> Unit) {
  contributions += DialogRendererContribution(key, modal, content)
}
