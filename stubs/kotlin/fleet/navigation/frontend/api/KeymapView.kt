// Stand-in for the host editor's API, for the keymap plug-in: the Keymap view's type id and location.
package fleet.navigation.frontend.api

import fleet.frontend.navigation.ViewTypeId
import fleet.plugins.keymap.frontend.KeymapTabEntity
import kotlinx.serialization.Serializable

val keymapViewTypeId = ViewTypeId<KeymapTabEntity>("keymap")

@Serializable
class KeymapViewLocation
