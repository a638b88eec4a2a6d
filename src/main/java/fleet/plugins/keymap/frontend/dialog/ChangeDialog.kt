/*
 * Renders and opens two modal dialogs that record a keyboard or mouse chord for a trigger: one
 * adds a binding and the other replaces an existing chord. changeDialogExt registers a renderer
 * for each dialog key. showAddShortcutDialog and showReplaceShortcutDialog create the dialog
 * entity and show it in the last focused window. Both renderers go through consumeChordAndDo,
 * which keeps the chord being recorded, the time of the last press and a character the chord may
 * block in state cells, and the consumeChord input handler updates those cells on each press. On
 * Save, the chosen chord goes to a suspending save routine in a saga, and the dialog entity is
 * deleted after that routine returns.
 */
package fleet.plugins.keymap.frontend.dialog

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.delete

import fleet.common.document.DocumentRetainerEntity
import fleet.compose.foundation.input.InputEvent
import fleet.compose.foundation.input.inputHandler
import fleet.compose.foundation.layout.DialogFocusPolicy
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.layout.topDialog
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.compose.theme.theme
import fleet.frontend.dialogRenderer
import fleet.frontend.keymap.keymap
import fleet.frontend.keymap.triggerToKeymapBindings
import fleet.frontend.layout.CloseOn
import fleet.frontend.layout.ConfirmDialogCommand
import fleet.frontend.layout.DialogEntity
import fleet.frontend.layout.DialogKey
import fleet.frontend.layout.DialogOptions
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.layout.layout
import fleet.frontend.layout.showDialog
import fleet.frontend.ui.gotoPanel.gotoContextAction
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.change
import fleet.kernel.saga
import fleet.frontend.LocalPluginScope
import fleet.plugins.keymap.frontend.JsonKeymapChanger
import fleet.plugins.keymap.frontend.actionDescriptions
import fleet.plugins.keymap.frontend.presentableName
import fleet.plugins.keymap.frontend.triggerToActions
import fleet.plugins.keymap.frontend.withKeymapFileDocument
import fleet.util.plus

import kotlin.time.DurationUnit
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlin.time.toDuration

import noria.StateCell
import noria.memo
import noria.model.Action
import noria.model.CommonTrigger
import noria.model.Propagate
import noria.model.ThemeKey
import noria.model.Trigger
import noria.set
import noria.state
import noria.ui.events.Chord
import noria.ui.events.Input
import noria.ui.events.KeyboardModifiers
import noria.ui.withModifier
import noria.windowManagement.api.ElementState
import noria.windowManagement.api.MouseButton
import noria.windowManagement.extensions.codePoint
import noria.windowManagement.extensions.isModifierKey
import noria.windowManagement.extensions.key
import noria.windowManagement.extensions.willProduceTypingEvent
import noria.windowManagement.extensions.windowKeyboardInputState
import noria.NoriaContext

private val AddBindingDialogKey =
  DialogKey<AddBindingDialogEntity>("add-binding-dialog")

private val ReplaceBindingDialogKey =
  DialogKey<ReplaceBindingDialogEntity>("replace-binding-dialog")

/**
 * A press more than half a second after the previous press starts a new chord instead of extending
 * the current one.
 */
private val INPUT_SEQUENCE_TIMEOUT = 0.5.toDuration(DurationUnit.SECONDS)

/**
 * Each dialog key is paired with its options and content, so showing a dialog under one of these
 * keys renders the matching composable.
 */
fun ContributionScope.changeDialogExt() {
  dialogRenderer(
    key = AddBindingDialogKey,
    modal = { addBindingDialogOptions() },
    content = { dialog -> addBindingDialog(dialog) },
  )
  dialogRenderer(
    key = ReplaceBindingDialogKey,
    modal = { replaceBindingDialogOptions() },
    content = { dialog -> replaceBindingDialog(dialog) }
  )
}

@Composable
internal fun NoriaContext.addBindingDialog(dialog: DialogEntity<AddBindingDialogEntity>) {
  val scope = LocalPluginScope.current
  // The save action suspends, so the Save callback launches it in a saga in the plugin scope
  // rather than running it inside composition.
  consumeChordAndDo(dialog, "Add Shortcut", dialog.userEntity.trigger) { chord ->
    scope.saga {
      addBindingSaveAction(dialog, chord)
    }
  }
}

@Composable
internal fun NoriaContext.replaceBindingDialog(dialog: DialogEntity<ReplaceBindingDialogEntity>) {
  val scope = LocalPluginScope.current
  consumeChordAndDo(
    dialog,
    "Replace Shortcut",
    dialog.userEntity.trigger
  ) { chord ->
    scope.saga {
      replaceBindingSaveAction(dialog, chord)
    }
  }
}

/**
 * Returns null only when there are no conflicting triggers and no blocked character, and the
 * callers' !! depends on that. Example: conflicts {T} with description d and character "x" give
 * "This shortcut may conflict with ‘d’ and prevent typing of 'x'"; no conflicts with "x" gives
 * "This shortcut may prevent typing of 'x'".
 */
internal fun twoPartsWarning(
  conflictingBoundTriggers: Set<Trigger>,
  conflictingCharacter: String?,
  triggerToActions: Map<Trigger, List<Action>>
): String? =
  when {
    conflictingBoundTriggers.isNotEmpty() -> {
      val conflictsPart = "This shortcut may conflict with " +
          conflictingBoundTriggers.actionDescriptions(triggerToActions).joinToString(", ", transform = { "‘$it’" })
      val typingPart = conflictingCharacter?.let { " and prevent typing of '$conflictingCharacter'" } ?: ""
      conflictsPart + typingPart
    }
    conflictingCharacter != null -> "This shortcut may prevent typing of '$conflictingCharacter'"
    else -> null
  }

@Composable
private fun NoriaContext.consumeChordAndDo(
  dialog: DialogEntity<*>,
  title: String,
  trigger: Trigger,
  actionOnSave: (chord: Chord) -> Unit
) {
  val scope = LocalPluginScope.current

  val keymap = memo { keymap() }
  val triggerToActions = memo { triggerToActions() }
  val latestPressedEventTimeMarkState = state<TimeMark?> { null }

  val currentChordState = state { Chord.emptyChord }
  val currentChord = read(currentChordState)
  // These are the triggers the recorded chord is already bound to in the keymap; a chord with no
  // binding gives an empty set.
  val boundTriggers = keymap[currentChord]?.map { it.trigger }?.toSet() ?: setOf()

  // Validity only concerns this dialog's trigger, and conflicts exclude it. So a chord bound to
  // this trigger and to others is reported as already used, because that branch is checked first
  // below.
  val alreadyBound = trigger in boundTriggers
  val valid = !alreadyBound
  val conflictingBoundTriggers = boundTriggers - trigger
  // consumeChord sets this to the character that the first keystroke of a chord would type, and
  // clears it whenever the chord is reset.
  val conflictingCharacterState = state<String?> { null }

  // An empty chord shows the placeholder instead. In the replace dialog (its userEntity is a
  // ReplaceBindingDialogEntity), the placeholder is the chord being replaced.
  val currentChordText = if (currentChord == Chord.emptyChord) "" else currentChord.presentableText()
  val placeholderText =
    (dialog.userEntity as? ReplaceBindingDialogEntity)?.oldChord?.presentableText()
    ?: "Press key combination"

  // Keystrokes of these chords are passed on by consumeChord, so focus traversal still works while
  // a shortcut is being recorded.
  val focusNextChords = triggerToKeymapBindings()[CommonTrigger.FocusNext]?.map { it.chord } ?: listOf()

  Column(
    Modifier
      .topDialog(width = 416.dp).padding(16.dp),
  ) {
    UiText(title, theme[ThemeKeys.secondaryButtonTextDefault], TextStyleKeys.header2)
    Spacer(Modifier.height(16.dp))
    UiText(
      "Select shortcut for ‘${trigger.presentableName(triggerToActions)}’:",
      paragraphStyle = NoriaParagraphStyle.multiline
    )
    Spacer(Modifier.height(6.dp))
    // This row holds the focus group and the input handler, so chords are only recorded while
    // focus is inside it.
    Row(
      Modifier.focusGroup()
        .consumeChord(
          currentChordState,
          currentChord,
          latestPressedEventTimeMarkState,
          conflictingCharacterState,
          TimeSource.Monotonic,
          focusNextChords,
        )
    ) {
      if (currentChordText.isEmpty()) {
        UiText(placeholderText)
      } else {
        // A chord already bound to this trigger is drawn in the negative text colour, which
        // matches the Save button being disabled for it.
        UiText(
          currentChordText,
          color = if (valid) theme[ThemeKeys.secondaryButtonTextDefault] else theme[ThemeKeys.negativeTextHigh]
        )
      }
    }
    Spacer(Modifier.height(12.dp))
    // The minimum height keeps the message line's space even when no warning shows, so the buttons
    // below stay in place as warnings appear and disappear.
    withModifier(Modifier.heightIn(min = 18.dp)) {
      val conflictingCharacter = read(conflictingCharacterState)
      // The order matters: already bound wins over conflicts, and a character-only warning shows
      // only when there are no conflicting triggers. In the last two branches twoPartsWarning
      // cannot return null, which makes the !! hold.
      when {
        alreadyBound ->
          message(
            theme.Icons.warning,
            "Shortcut is already used for this action"
          )
        conflictingBoundTriggers.isNotEmpty() -> {
          message(
            theme.Icons.warning,
            twoPartsWarning(conflictingBoundTriggers, conflictingCharacter, triggerToActions)!!,
          )
        }
        conflictingCharacter != null ->
          message(
            theme.Icons.warning,
            twoPartsWarning(conflictingBoundTriggers, conflictingCharacter, triggerToActions)!!
          )
      }
    }
    Spacer(Modifier.height(20.dp))
    Row(
      Modifier.fillMaxWidth(),
      Arrangement.spacedBy(12.dp, Alignment.End),
    ) {
      // Cancel deletes the dialog; Save is disabled for an empty chord or one already bound here.
      ConsumeChordAndDoRowContent(this, scope, dialog, currentChord, valid, actionOnSave)
    }
  }

}

@Composable
internal fun NoriaContext.message(iconKey: ThemeKey<String>, message: String) {
  Row() {
    Icon(iconKey, DpSize(16.dp, 16.dp))
    Spacer(Modifier.width(4.dp))
    UiText(message, style = TextStyleKeys.default, paragraphStyle = NoriaParagraphStyle.multiline)
  }
}

/**
 * Turns raw input into the chord held in currentChordState. Modifiers are not recorded as their
 * own inputs; they are read from KeyboardModifiers.state when the main key or button is pressed.
 * Releases and modifier-only presses are consumed without changing anything. currentChord is the
 * value captured at composition, not reread from the state cell.
 */
private fun Modifier.consumeChord(
  currentChordState: StateCell<Chord>,
  currentChord: Chord,
  latestPressedEventTimeMarkState: StateCell<TimeMark?>,
  conflictingCharacterState: StateCell<String?>,
  timeSource: TimeSource,
  focusNextChords: List<Chord>,
): Modifier {
  return this.inputHandler { event ->
    when (event) {
      is InputEvent.RawKeyboardInput -> {
        val inputState = KeyboardModifiers.state
        val currentKeystroke = Input.Keystroke(
          event.keyboardInputEvent.key,
          inputState,
        )
        // keystrokes bound to focus traversal are left to the dialog
        return@inputHandler if (focusNextChords.any { currentKeystroke in it.inputs }) {
          Propagate.CONTINUE
        } else {
          if (event.keyboardInputEvent.windowKeyboardInputState == ElementState.Pressed) {
            if (!event.keyboardInputEvent.key.isModifierKey) {
              val currentTimeMark = read(latestPressedEventTimeMarkState)
              // Example: A then B 0.3s later gives the chord A, B; C pressed 0.8s after B resets,
              // and the chord becomes just C. Once the chord has more than two inputs, the next
              // press always starts a new chord.
              val resetPreviousChord =
                currentChord.inputs.size > 2 || (currentTimeMark != null && currentTimeMark.elapsedNow() > INPUT_SEQUENCE_TIMEOUT)
              if (resetPreviousChord) {
                set(currentChordState, Chord.emptyChord)
                set(conflictingCharacterState, null)
              }

              val currentCodePoint = event.keyboardInputEvent.codePoint
              if (currentCodePoint != null) {
                // A blocked character is recorded only for the first input of a chord, whether the
                // chord was empty or was just reset, and only when the key would type a
                // non-control character with the current modifiers.
                if (
                  willProduceTypingEvent(currentCodePoint, inputState) &&
                  !Character.isISOControl(currentCodePoint) &&
                  (currentChord.inputs.isEmpty() || resetPreviousChord)
                ) {
                  set(conflictingCharacterState, Character.toString(currentCodePoint))
                }
              }

              // Appends to the value in the state cell, which is the empty chord after a reset in
              // this same call.
              currentChordState.update {
                keystroke(currentKeystroke)
              }

              set(latestPressedEventTimeMarkState, timeSource.markNow())
            }
          }

          // Every keyboard event that is not a focus-traversal keystroke is consumed, including
          // key releases and modifier-only presses, so the dialog does not act on them.
          Propagate.STOP
        }
      }
      is InputEvent.RawCharacterTyped -> Propagate.STOP
      is InputEvent.RawMouseInput -> {
        // Left and right clicks pass through so the buttons and focus still work; only other
        // buttons are recorded, as mouse clicks with the current modifiers.
        if (event.button == MouseButton.Left || event.button == MouseButton.Right)
          Propagate.CONTINUE
        else {
          val inputState = KeyboardModifiers.state
          val newMouseClick = Input.MouseClick(
            event.button,
            inputState
          )

          if (event.state == ElementState.Pressed) {
            val currentTimeMark = read(latestPressedEventTimeMarkState)
            // Uses the same reset rule as keystrokes, but a mouse click never sets a blocked
            // character.
            val resetPreviousSequence =
              currentChord.inputs.size > 2 || (currentTimeMark != null && currentTimeMark.elapsedNow() > INPUT_SEQUENCE_TIMEOUT)
            if (resetPreviousSequence) {
              set(currentChordState, Chord.emptyChord)
              set(conflictingCharacterState, null)
            }

            currentChordState.update {
              mouseClick(newMouseClick)
            }

            set(latestPressedEventTimeMarkState, timeSource.markNow())
          }
          Propagate.STOP
        }
      }
      else -> Propagate.CONTINUE
    }
  }
}

/**
 * The entity carries the changer, the trigger and the document retainer for the save action. The
 * dialog is modal in the last focused window and closes on cancel or a click outside; confirming
 * also returns CLOSE.
 */
fun ChangeScope.showAddShortcutDialog(
  changer: JsonKeymapChanger,
  changingTrigger: Trigger,
  retainer: DocumentRetainerEntity,
) {
  val dialogInput = AddBindingDialogEntity.new {
    it[AddBindingDialogEntity.KeymapChangerAttr] = changer
    it[AddBindingDialogEntity.TriggerAttr] = changingTrigger
    it[AddBindingDialogEntity.DocumentRetainerAttr] = retainer
  }

  layout(lastFocusedWindow()).showDialog(
    AddBindingDialogKey, dialogInput,
    closeOn = CloseOn.CANCEL + CloseOn.CLICK_OUTSIDE,
    focusPolicy = DialogFocusPolicy.MODAL
  ) {
    ConfirmDialogCommand.CLOSE
  }
}

/**
 * Same as the add dialog, plus the old chord, which the recorder shows as its placeholder until a
 * new chord is pressed.
 */
fun ChangeScope.showReplaceShortcutDialog(
  changer: JsonKeymapChanger,
  changingTrigger: Trigger,
  replacingKey: Chord,
  retainer: DocumentRetainerEntity,
) {
  val dialogInput = ReplaceBindingDialogEntity.new {
    it[ReplaceBindingDialogEntity.KeymapChangerAttr] = changer
    it[ReplaceBindingDialogEntity.TriggerAttr] = changingTrigger
    it[ReplaceBindingDialogEntity.OldChordAttr] = replacingKey
    it[ReplaceBindingDialogEntity.DocumentRetainerAttr] = retainer
  }
  layout(lastFocusedWindow()).showDialog(
    ReplaceBindingDialogKey, dialogInput,
    closeOn = CloseOn.CANCEL + CloseOn.CLICK_OUTSIDE,
    focusPolicy = DialogFocusPolicy.MODAL
  ) { ConfirmDialogCommand.CLOSE }
}

/**
 * The dialog is deleted only after saveBinding returns, so it stays on screen while the save
 * suspends.
 */
private suspend fun addBindingSaveAction(dialog: DialogEntity<AddBindingDialogEntity>, chord: Chord) {
  saveBinding(dialog, chord)
  // The dialog's Save does not close it
  change(DeleteDialog(dialog))
}

/**
 * As with adding, the dialog is deleted only after the replace routine has returned.
 */
private suspend fun replaceBindingSaveAction(dialog: DialogEntity<ReplaceBindingDialogEntity>, chord: Chord) {
  replaceBindingDialogCoroutine(dialog, chord)
  change(DeleteDialog(dialog))
}

/**
 * Both dialogs use default DialogOptions.
 */
internal fun addBindingDialogOptions() = DialogOptions()

internal fun replaceBindingDialogOptions() = DialogOptions()

/**
 * Adds a goto-panel context action that runs registerAddShortcutCoroutine for the chosen action
 * with the document supplied by withKeymapFileDocument.
 */
fun ContributionScope.registerAddShortcut() {
  gotoContextAction { context, action ->
    withKeymapFileDocument { context.registerAddShortcutCoroutine(it, action) }
  }
}
