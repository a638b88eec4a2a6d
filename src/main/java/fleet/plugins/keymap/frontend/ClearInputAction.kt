/*
 * Registers a Cancel shortcut on the action builder, and the resulting action empties the search
 * text input through a state update.
 */
package fleet.plugins.keymap.frontend

import noria.StateCell
import noria.model.ActionBuilder
import noria.model.CommonTrigger
import noria.model.Presenter
import noria.model.components.TextInputData

internal class ClearInputAction(
  private val textInputState: StateCell<TextInputData>
) : (ActionBuilder) -> Presenter {
  override fun invoke(buildAction: ActionBuilder): Presenter {
    buildAction.shortcut(CommonTrigger.Cancel)
    // The callback keeps the same state cell given here.
    return buildAction.callback(ClearInputCallback(textInputState))
  }
}
