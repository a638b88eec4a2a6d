/*
 * Renders the trailing menu-button slot of a keymap list row. While the row is hovered, selected,
 * under the cursor, or its popup is open, it shows a button whose popup lists
 * bindingContextMenuItems for the row's trigger, with reset enabled only for user-changed
 * triggers. Otherwise it shows a fixed-width spacer. A MutableState counter supplied by the caller
 * is raised and lowered as buttons enter and leave composition.
 */
package fleet.plugins.keymap.frontend

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.GhostButton
import fleet.compose.theme.components.Menu
import fleet.compose.theme.components.withTooltip
import fleet.frontend.icons.IconKeys
import noria.NoriaContext
import noria.model.Trigger
import noria.state
import noria.ui.components.PopupDirection
import noria.ui.components.PopupPlace
import noria.ui.components.PopupPosition
import noria.ui.components.list.ListItemOpts
import noria.ui.components.withCloseablePopup
import noria.ui.events.Chord

internal class KeymapItemBoundary(
    private val opts: ListItemOpts,
    private val keymapChanger: JsonKeymapChanger,
    private val keymapTab: KeymapTabEntity,
    private val trigger: Trigger,
    private val chords: List<Chord>,
    private val userChangesTriggerSet: Set<Trigger>,
    private val visibleMenuButtonCount: MutableState<Int>
) {
    fun NoriaContext.render() {
        // Open flag for the popup. The same value is passed to withCloseablePopup and set by the
        // button's onPress, so opening and closing share one state.
        val shown = state { false }

        // Including read(shown) keeps the button and its open popup in place after hover,
        // selection or cursor leave the row. Without it, the else branch would replace them with
        // the spacer.
        if (opts.isHovered || opts.isSelected || opts.isCursor || read(shown)) {
            withCloseablePopup(
                shown = shown,
                content = {
                    Menu(
                        items = bindingContextMenuItems(
                            keymapChanger = keymapChanger,
                            documentRetainer = keymapTab.documentRetainer,
                            trigger = trigger,
                            chords = chords,
                            enableReset = trigger in userChangesTriggerSet
                        )
                    )
                },
                position = PopupPosition(placement = PopupPlace.Right, direction = PopupDirection.TopToBottom),
                button = {
                    // Tracks how many item menu buttons are currently visible
                    DisposableEffect(Unit) {
                        visibleMenuButtonCount.value = visibleMenuButtonCount.value + 1

                        onDispose {
                            // Paired with the increment so each button that leaves composition
                            // undoes its own +1. For example, two visible buttons give 2, and
                            // disposing one brings the count back to 1.
                            visibleMenuButtonCount.value = visibleMenuButtonCount.value - 1
                        }
                    }

                    withTooltip(
                        tooltip = if (read(shown)) null else "Edit\u2026",
                        content = {
                            GhostButton(
                                icon = IconKeys.moreVertical,
                                onPress = { shown.update { true } }
                            )
                        }
                    )
                }
            )
        } else {
            // Reserves 20dp of width so the row keeps a slot where the button would otherwise be.
            Spacer(modifier = Modifier.width(20.dp))
        }
    }
}
