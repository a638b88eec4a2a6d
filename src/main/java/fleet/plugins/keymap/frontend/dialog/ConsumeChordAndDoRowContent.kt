/*
 * Fills a dialog's button row with Cancel and Save buttons. Cancel launches a coroutine in the
 * plugin scope that deletes the dialog entity inside a kernel change, while Save passes the
 * current chord to actionOnSave.
 */
package fleet.plugins.keymap.frontend.dialog

import androidx.compose.foundation.layout.RowScope
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.PrimaryButton
import fleet.frontend.layout.DialogEntity
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.launch
import noria.ui.events.Chord

internal fun ConsumeChordAndDoRowContent(
    rowScope: RowScope,
    pluginScope: PluginScope,
    dialog: DialogEntity<*>,
    currentChord: Chord,
    valid: Boolean,
    actionOnSave: (Chord) -> Unit,
) {
    rowScope.Button(text = "Cancel") {
        pluginScope.launch { change { dialog.delete() } }
    }
    // Saving is only possible once a valid, non-empty chord has been pressed
    rowScope.PrimaryButton(text = "Save", enabled = currentChord != Chord.emptyChord && valid) {
        // Save does not close the dialog itself; that is left to actionOnSave.
        actionOnSave(currentChord)
    }
}
