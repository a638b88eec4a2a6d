// Stand-in for the host editor's API, for the keymap plug-in: state kept per entity and key.
package fleet.frontend.ui.db

import com.jetbrains.rhizomedb.Entity
import noria.NoriaContext
import noria.StateCell
import noria.durableCell

fun <T> NoriaContext.durableState(entity: Entity, key: String, init: () -> T): StateCell<T> = durableCell("${entity.eid}:$key", init)
