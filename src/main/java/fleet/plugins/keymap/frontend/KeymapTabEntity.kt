/*
 * Builds the Keymap view, a searchable list of every key-boundable trigger with its bound chords,
 * backed by the user keymap JSON document that is created from a template when it is missing.
 * ContributionScope extensions register the view type and the actions; gotoKeymap finds or creates
 * the KeymapTabEntity that retains that document and shows the view on it. keymapView renders the
 * list and sends every edit through a JsonKeymapChanger, inside changeAsync or saga. Search text
 * and search mode live in durableState keyed on the tab. In shortcut mode the field captures
 * pressed chords instead of typed text, and a quick double Escape returns to name search.
 */
package fleet.plugins.keymap.frontend

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags

import fleet.api.FileAddress
import fleet.api.IOError
import fleet.api.OpenMode
import fleet.api.RpcResult
import fleet.api.errorOrNull
import fleet.api.ioException
import fleet.api.writeFile
import fleet.common.document.DocumentEntity
import fleet.common.document.DocumentRetainer
import fleet.common.document.DocumentRetainerEntity
import fleet.compose.foundation.contextActions
import fleet.compose.foundation.input.InputEvent
import fleet.compose.foundation.input.overrideInputHandler
import fleet.compose.theme.ActionContextCollector
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.Menu
import fleet.compose.theme.components.MenuItem
import fleet.compose.theme.components.SmallGhostButton
import fleet.compose.theme.components.SmallGhostToggleButton
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.withTooltip
import fleet.compose.theme.components.modifiers.tooltip
import fleet.compose.theme.keys.ThemeKeys
import fleet.frontend.LocalPluginScope
import fleet.frontend.localHostId
import fleet.frontend.actions.ActionEntity
import fleet.frontend.actions.actions
import fleet.frontend.actions.keyBoundableTriggers
import fleet.frontend.actions.reportedActions
import fleet.frontend.actions.windowEntity
import fleet.frontend.icons.IconKeys
import fleet.frontend.keymap.KeymapBinding
import fleet.frontend.keymap.triggerToKeymapBindings
import fleet.frontend.keymap.userKeymapFileProtocolPath
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.ToolPosition
import fleet.frontend.layout.WindowEntity
import fleet.frontend.navigation.navigate
import fleet.frontend.navigation.openTextDocument
import fleet.frontend.navigation.showView
import fleet.frontend.navigation.viewType
import fleet.frontend.notifications.notificationCategory
import fleet.frontend.ui.components.actionMenuItem
import fleet.frontend.ui.db.durableState
import fleet.frontend.ui.help.HelpActionId
import fleet.kernel.change
import fleet.kernel.saga
import fleet.kernel.waitForNotNull
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.navigation.frontend.api.KeymapViewLocation
import fleet.navigation.frontend.api.keymapViewTypeId
import fleet.plugins.keymap.frontend.notification.keymapCategory
import fleet.rpc.client.durable
import fleet.util.logging.KLoggers

import kotlin.time.DurationUnit
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlin.time.toDuration

import noria.NoriaContext
import noria.ReadScope
import noria.StateCell
import noria.memo
import noria.scope
import noria.set
import noria.state
import noria.model.Action
import noria.model.ActionContext
import noria.model.ActionId
import noria.model.CommonTrigger
import noria.model.Propagate
import noria.model.Trigger
import noria.model.buildAction
import noria.model.components.TextInputData
import noria.ui.withModifier
import noria.ui.components.PopupDirection
import noria.ui.components.PopupPlace
import noria.ui.components.PopupPosition
import noria.ui.components.TextInput
import noria.ui.components.TextInputStyle
import noria.ui.components.simplePlaceholderBuilder
import noria.ui.components.textInputModel
import noria.ui.components.withCloseablePopup
import noria.ui.components.list.ListItemOpts
import noria.ui.components.list.ListState
import noria.ui.components.list.ListViewOptions
import noria.ui.components.list.SpeedSearchOptions
import noria.ui.components.list.defaultListItemSpacing
import noria.ui.components.list.listModel
import noria.ui.components.list.listView
import noria.ui.core.boundary
import noria.ui.events.Chord
import noria.ui.events.Input
import noria.windowManagement.api.ModifiersState
import noria.windowManagement.api.MouseButton
import noria.windowManagement.extensions.Keys

/**
 * Fixed width of the list column; wrapContentWidth centres it horizontally inside the view.
 */
private val keymapTabContentWidth = 600.dp

private val logger = KLoggers.logger(KeymapTabEntity::class)

/**
 * Makes sure the user keymap file exists, then opens it as a text document and runs body on it.
 * Returns null when creating the file fails (the error is logged and body never runs); otherwise
 * it returns what openTextDocument yields.
 */
suspend fun <T> withKeymapFileDocument(body: suspend (DocumentEntity) -> T): T? = durable {
  getOrCreateUserKeymapFile().let { result ->
    result.exceptionOrNull()?.let {
      logger.error(it) { "Couldn't create user keymap file" }
    }
    result.getOrNull()?.let { openTextDocument(it) { body(it) } }
  }
}

/**
 * Waits until the local filesystem is available, creates the parent directories, then writes the
 * template with OpenMode.New. A FileAlreadyExists error counts as success, so an existing user
 * file is returned untouched and never overwritten here. The path must have a parent.
 */
private suspend fun getOrCreateUserKeymapFile(): Result<FileAddress> {
  val localFs = waitForNotNull { localFilesystem }
  val userKeymapFilePath = userKeymapFileProtocolPath()

  // Create the directory if it doesn't exist
  return durable {
    // A failure while creating directories returns at once, and the file write is skipped.
    when (val rpc = localFs.createDirectoryAll(userKeymapFilePath.parent()!!)) {
      is RpcResult.Success -> rpc.value
      is RpcResult.Failure -> return@durable Result.failure(ioException(rpc.error))
    }

    // Create the file from the template; an already existing file is kept
    val writeResult = localFs.writeFile(userKeymapFilePath, KeymapTabEntity.userKeymapTemplate, openMode = OpenMode.New)
    // errorOrNull is null when the write succeeded. Both that case and an existing file give the
    // same address on the local host.
    when (writeResult.errorOrNull()) {
      is IOError.FileAlreadyExists, null -> Result.success(FileAddress(localHostId, userKeymapFilePath))
      else -> Result.failure(ioException(writeResult.errorOrNull()!!))
    }
  }
}

/**
 * Hyphen-separated words that toPresentable keeps fully uppercase instead of capitalising only the
 * first letter.
 */
private val UPPERCASE_REQUIRED_WORDS = setOf("AI")

/**
 * Registers the Open Keymap File action, the Keymap view type (opened in the main panel with a
 * default KeymapViewLocation) and the keymap notification category.
 */
@Suppress("unused")
fun ContributionScope.keymapTabExt(pluginScope: PluginScope) {
  actions {
    action(KeymapTabActionIds.OpenKeymapFile.id, "Open Keymap File") {
      perform { openKeymapJSONFile(it) }
    }
  }

  viewType(keymapViewTypeId, KeymapViewLocation.serializer()) {
    displayName = "Keymap"
    icon = IconKeys.keymap
    defaultPosition = ToolPosition.MainPanel
    defaultLocation { KeymapViewLocation() }
    Open {
      keymapView(pluginScope, it)
    }
  }
  notificationCategory(keymapCategory)
}

/**
 * Longest gap between two plain Escape presses that still counts as a double Escape in shortcut
 * search mode: half a second.
 */
private val INPUT_SEQUENCE_TIMEOUT = 0.5.toDuration(DurationUnit.SECONDS)

/**
 * Uses the same get-or-create path as withKeymapFileDocument, but navigates to offset 0 of the
 * file in a focused preview editor instead of opening it as a document. A failure is only logged.
 */
suspend fun openKeymapJSONFile(windowEntity: WindowEntity) {
  getOrCreateUserKeymapFile().let { result ->
    result.exceptionOrNull()?.let {
      logger.error(it) { "Couldn't create user keymap file" }
    }
    result.onSuccess { fileAddress ->
      val opts = ShowOpts(
        preview = true,
        setActiveEditor = false,
        requestFocus = true,
        windowEntity = windowEntity
      )
      navigate(fileAddress, 0L, opts)
    }
  }
}

/**
 * Convenience overload for action handlers; it resolves the window from the action context.
 */
suspend fun openKeymapJSONFile(actionContext: ActionContext) {
  openKeymapJSONFile(actionContext.windowEntity)
}

/**
 * Renders one Keymap tab. Bindings and the trigger-to-action index are memoised. The list items
 * come from every key-boundable trigger. Activating an item adds a binding; each row shows a menu
 * cell and a boundary cell. The header holds the search field and the settings button.
 */
@Composable
private fun NoriaContext.keymapView(
  pluginScope: PluginScope,
  keymapTab: KeymapTabEntity
) {
  val triggerToKeymapBindings = memo { triggerToKeymapBindings() }

  // Triggers the user has already rebound, which the row menus use to enable Reset. The set is
  // empty when there is no KeymapUserChanges entity or more than one, because singleOrNull returns
  // null in both cases.
  val userChangesTriggerSet = KeymapUserChanges.singleOrNull()
    ?.changes?.map { it.binding.trigger }?.toSet() ?: setOf<Trigger>()
  val triggerToActions = memo { triggerToActions() }

  // Sorts bound triggers before unbound ones (false sorts before true), then by ident. For
  // example, a bound "zoom" comes before an unbound "about".
  val allRegisteredTriggers = ArrayList(keyBoundableTriggers().map(::TriggerItem))
  allRegisteredTriggers.sortWith(compareBy<TriggerItem>(
    { triggerToKeymapBindings[it.trigger].isNullOrEmpty() },
    { it.trigger.ident }
  ))

  // Query text, search mode and list state are stored under these keys on the tab entity, so each
  // tab keeps its own values.
  val textInputState = durableState(keymapTab, "searchInputModel") { TextInputData() }
  val searchTypeState = durableState(keymapTab, "searchType") { SearchType.BY_TRIGGER }

  // Every edit made from this view goes to the document retained by this tab.
  val keymapChanger = JsonKeymapChanger(keymapTab.documentRetainer.document)

  val searchType = read(searchTypeState)
  // Chords bound to FocusNext. In shortcut mode they are let through to move focus instead of
  // being captured as a search query.
  val focusNextChords = triggerToKeymapBindings[CommonTrigger.FocusNext]?.map { it.chord }

  val listState = durableState(keymapTab, "listState") { ListState() }
  // Speed search updates this flag; when it turns false, the header switches the search field to
  // the error style.
  val hasResults = state { true }
  // In shortcut mode the matcher becomes a plain case-insensitive substring test over the chord
  // text built by textToMatchFnForKeymapSearch.
  val speedSearchOptions = SpeedSearchOptions.Custom(state { false }, textInputState, hasResults, showSearchPopup = false).let {
    if (searchType == SearchType.BY_SHORTCUT) it.copy(matcher = { pattern, text -> text.contains(pattern, ignoreCase = true) }) else it
  }
  // Mutable counter starting at 0, shared by the KeymapItemBoundary of every row.
  val visibleResultListItemMenuButtonCount = remember { mutableStateOf(0) }

  val listModel = listModel(
    allRegisteredTriggers,
    listState = listState,
    options = ListViewOptions(
      autoSelectFirst = false,
      speedSearchOptions = speedSearchOptions,
      itemSpacing = defaultListItemSpacing()
    ),
    onAction = { item ->
      pluginScope.changeAsync { keymapChanger.addKeyBinding(item.trigger, keymapTab.documentRetainer, this) }
    },
    textToMatch = textToMatchFnForKeymapSearch(triggerToKeymapBindings, triggerToActions, searchType),
  ) { item, opts ->
    val chords = triggerToKeymapBindings[item.trigger].orEmpty().map { it.chord }
    // The row's context menu wraps its cell; the ⋮ button beside it opens the same menu.
    Row(verticalAlignment = Alignment.CenterVertically) {
      // The row tooltip reuses the same presentable name shown in the cell.
      val tooltipString = item.trigger.presentableName(triggerToActions)
      with(KeymapItemMenu(
        keymapChanger, keymapTab, item.trigger, chords, userChangesTriggerSet, opts, tooltipString, searchType, item, triggerToActions
      )) { render() }
      with(KeymapItemBoundary(
        opts, keymapChanger, keymapTab, item.trigger, chords, userChangesTriggerSet, visibleResultListItemMenuButtonCount
      )) { render() }
    }
  }

  // The list is built inside a scope keyed on searchType, so each search mode renders under its
  // own key.
  scope(searchType) {
    // Clear Input is attached to the list as a context action that works on the shared query
    // state.
    val clearInputAction = buildAction(KeymapTabActionIds.ClearInput.id, "Clear Input", ClearInputAction(textInputState))
    listView(
      listModel,
      Modifier.focusProperties { canFocus = true }
        .contextActions(clearInputAction)
        .padding(start = 12.dp, top = 20.dp)
        .wrapContentWidth(Alignment.CenterHorizontally)
        .width(keymapTabContentWidth)
        .padding(bottom = 4.dp),
      header = {
        KeymapSearchField(
          textInputState,
          if (read(hasResults)) TextInputStyle.Default else TextInputStyle.Error,
          searchTypeState,
          focusNextChords
        )
        KeymapSettingsButton(keymapChanger)
      }
    )
  }
}

/**
 * Builds a row's context menu in this order: one Replace item per chord, Add, a separator, Reset
 * (enabled only by enableReset), then, if any chords exist, a separator and one red Remove item
 * per chord. Two chords give 8 items; no chords give 3. Replace and Add run in changeAsync with
 * the transaction as this, while Reset and Remove run as sagas.
 */
@Composable
internal fun NoriaContext.bindingContextMenuItems(
  keymapChanger: JsonKeymapChanger,
  documentRetainer: DocumentRetainerEntity,
  trigger: Trigger,
  chords: List<Chord>,
  enableReset: Boolean
): List<MenuItem> {
  val pluginScope = LocalPluginScope.current
  val menuItems = ArrayList<MenuItem>()
  chords.forEach { chord ->
    menuItems.add(MenuItem.Action("Replace ${chord.presentableText()} Shortcut\u2026", true, closeOnAction = true) {
      pluginScope.changeAsync { keymapChanger.replaceKeyBinding(trigger, documentRetainer, chord, this) }
    })
  }
  menuItems.add(MenuItem.Action("Add Shortcut\u2026", true, closeOnAction = true) {
    pluginScope.changeAsync { keymapChanger.addKeyBinding(trigger, documentRetainer, this) }
  })
  menuItems.add(MenuItem.Separator)
  menuItems.add(MenuItem.Action("Reset Shortcuts", enableReset, closeOnAction = true) {
    pluginScope.saga { keymapChanger.resetKeyBinding(trigger) }
  })
  if (chords.isNotEmpty()) {
    menuItems.add(MenuItem.Separator)
  }
  chords.forEach { chord ->
    menuItems.add(MenuItem.Action("Remove ${chord.presentableText()}", true, textColor = ThemeKeys.textDangerous, closeOnAction = true) {
      pluginScope.saga { keymapChanger.removeKeyBinding(chord, trigger) }
    })
  }
  return menuItems
}

/**
 * ⋮ button that opens the settings menu in a popup to its right. The collector takes the action
 * context from the button, so the Show Keymap PDF item can run in it.
 */
@Composable
internal fun NoriaContext.KeymapSettingsButton(
  keymapChanger: JsonKeymapChanger,
  modifier: Modifier = Modifier,
) {
  boundary {
    val actionContextCollector = remember { ActionContextCollector() }
    val shown = state { false }
    val position = PopupPosition(placement = PopupPlace.Right, direction = PopupDirection.TopToBottom)
    withCloseablePopup(shown, { settingsContextMenu(keymapChanger, actionContextCollector) }, position) {
      SmallGhostButton(IconKeys.moreVertical, modifier = modifier.collectActionContext(actionContextCollector)) {
        shown.set(true)
      }
    }
  }
}

@Composable
private fun NoriaContext.settingsContextMenu(
  keymapChanger: JsonKeymapChanger,
  actionContextCollector: ActionContextCollector
) {
  val pluginScope = LocalPluginScope.current
  // The item list is memoised. Restore runs only when the confirmation dialog returns true; false
  // or null (dismissed) leaves the keymap unchanged.
  val items = memo {
    listOf(
      MenuItem.Action("Restore All Defaults\u2026", true, closeOnAction = true) {
        pluginScope.saga {
          if (promptForConfirmationDialog(title = RESTORE_TITLE, text = RESTORE_TEXT, yesText = RESTORE_CONFIRM_TEXT) == true) {
            keymapChanger.restoreDefaultKeymap()
          }
        }
      },
      actionMenuItem(HelpActionId.ShowKeymapPDF.id, actionContextCollector)
    )
  }
  Menu(items)
}

private const val RESTORE_TITLE = "Restore Default Keymap"
private const val RESTORE_TEXT = "Do you want to restore all default shortcuts?"
private const val RESTORE_CONFIRM_TEXT = "Restore"

/**
 * Splits on hyphens and joins with spaces, capitalising the first letter of each word, or the
 * whole word when it is listed in UPPERCASE_REQUIRED_WORDS. Example: "open-ai-chat" becomes "Open
 * AI Chat".
 */
private fun toPresentable(ident: String): String {
  return ident.split("-").joinToString(" ") {
    if (it.uppercase() in UPPERCASE_REQUIRED_WORDS) it.uppercase() else it.replaceFirstChar { it.uppercaseChar() }
  }
}

/**
 * An action is reachable through its own identifier and through each of its shortcut triggers.
 */
private fun ActionEntity.triggers(): Set<Trigger> = setOf(identifier) + shortcuts

/**
 * Reverse index from trigger to actions, built over all ActionEntity instances. An action appears
 * under every trigger it has, and a trigger shared by several actions lists all of them.
 */
fun triggerToActions(): Map<Trigger, List<Action>> =
  ActionEntity.all().flatMap { action ->
    action.triggers().map { trigger ->
      trigger to action
    }
  }.groupBy({ (trigger) -> trigger }) { (_, action) -> action.action }

/**
 * Collects display names for a set of triggers. Triggers with actions contribute their actions'
 * default names; triggers without any fall back to presentableName. The result is a set, so
 * repeated names collapse.
 */
fun Set<Trigger>.actionDescriptions(
  triggerToActions: Map<Trigger, List<Action>>
): Set<String> = this
  .flatMap { trigger ->
    triggerToActions[trigger]?.map { it.defaultPresentation.name } ?: listOf(trigger.presentableName(triggerToActions))
  }.toSet()

/**
 * Uses the action's name only when exactly one action owns the trigger; otherwise it falls back to
 * the last "/" segment of the ident. An ident with exactly one "/" gets its group as a prefix:
 * "editor/go-to-line" with no single action gives "Editor | Go To Line". With more segments, only
 * the last one is shown.
 */
fun Trigger.presentableName(triggerToActions: Map<Trigger, List<Action>>): String {
  val actions = triggerToActions[this] ?: listOf()
  val actionName = if (actions.size == 1) actions[0].defaultPresentation.name else null
  val split = ident.split("/")
  val name = actionName ?: toPresentable(split.last())

  if (split.count() == 2) {
    return "${toPresentable(split.first())} | $name"
  }
  else {
    return name
  }
}

/**
 * Wraps a row's contents in a tooltip and clips them to 4dp rounded corners.
 */
@Composable
internal fun NoriaContext.keymapListCell(
  tooltipString: String,
  opts: ListItemOpts,
  searchType: SearchType,
  item: TriggerItem,
  triggerToActions: Map<Trigger, List<Action>>,
  chords: List<Chord>,
) {
  withTooltip(tooltipString) {
    withModifier(
      Modifier.clip(RoundedCornerShape(4.dp))
    ) {
      CellContents(opts, item, triggerToActions, searchType, chords)
    }
  }
}

/**
 * Search field shared by both modes. In shortcut mode its input is replaced by
 * handleInputToTextInput. The toggle button refocuses the field, clears the query and switches the
 * mode.
 */
@Composable
internal fun NoriaContext.KeymapSearchField(
  textInputState: StateCell<TextInputData>,
  textInputStyle: TextInputStyle,
  searchTypeState: StateCell<SearchType>,
  focusNextChords: List<Chord>?,
  modifier: Modifier = Modifier
) {
  val searchType = read(searchTypeState)
  val searchFieldFocusRequester = remember { FocusRequester() }
  // Time of the last plain Escape, or null when no Escape sequence is pending.
  val latestPressedEscapeTimeMark = state<TimeMark?> { null }
  val model = textInputModel(textInputState)
  val fieldModifier = modifier.focusRequester(searchFieldFocusRequester).let {
    if (searchType == SearchType.BY_SHORTCUT) {
      it.handleInputToTextInput(textInputState, latestPressedEscapeTimeMark, focusNextChords) {
        // On a double Escape the query is cleared and name search is restored.
        textInputState.update(ClearTextInputReducer)
        searchTypeState.update { SearchType.BY_TRIGGER }
      }
    }
    else it
  }
  TextInput(
    model,
    fieldModifier,
    placeholder = simplePlaceholderBuilder(if (searchType == SearchType.BY_TRIGGER) "Search actions" else "Search shortcuts"),
    decorationStart = { Icon(IconKeys.search) },
    decorationEnd = {
      SmallGhostToggleButton(
        IconKeys.keymap,
        selected = searchType == SearchType.BY_SHORTCUT,
        modifier = Modifier.tooltip("Search by Shortcut").pointerHoverIcon(PointerIcon.Default)
      ) { selected ->
        searchFieldFocusRequester.requestFocus()
        // The query is cleared on every toggle, so text entered in one mode is never matched in
        // the other.
        textInputState.update { copy(input = "") }
        searchTypeState.update { if (selected) SearchType.BY_SHORTCUT else SearchType.BY_TRIGGER }
      }
    },
    style = textInputStyle
  )
}

/**
 * Only an Escape keystroke without modifiers counts; Shift+Escape, for instance, does not.
 */
private fun Input.isEscape(): Boolean =
  this is Input.Keystroke && key == Keys.escape && modifiers == ModifiersState.NONE

/**
 * Takes over the field's input in shortcut mode. The handler first tracks Escape presses for the
 * double-Escape gesture, then writes the presentation of the received chord or input into the
 * query and stops propagation. A plain left click and FocusNext chords pass through, so the field
 * can still be clicked and focus can still move.
 */
private fun Modifier.handleInputToTextInput(
  textInputState: StateCell<TextInputData>,
  latestPressedEscapeTimeMarkState: StateCell<TimeMark?>,
  focusNextChords: List<Chord>?,
  onDoubleEscape: () -> Unit,
): Modifier {
  val timeSource = TimeSource.Monotonic
  // Only single-input events take part in Escape tracking; a chord of several inputs gives null
  // and leaves the mark unchanged.
  return overrideInputHandler { inputEvent ->
    val singleInputOrNull = when (inputEvent) {
      is InputEvent.KeymapChord -> inputEvent.chord.inputs.singleOrNull()

      is InputEvent.UnmappedInput -> {
        inputEvent.input
      }

      else -> {
        null
      }
    }
    if (singleInputOrNull != null) {
      // Double Escape: a plain Escape within INPUT_SEQUENCE_TIMEOUT of the previous one switches
      // back to trigger search with the query cleared. The mark is then cleared, so a third press
      // starts a new sequence.
      if (singleInputOrNull.isEscape()) {
        val latestPressedEscape = read(latestPressedEscapeTimeMarkState)
        when {
          // Example: an Escape at 0s sets the mark; a second one at 0.3s is under 0.5s and fires
          // onDoubleEscape, while one at 0.7s only sets a new mark.
          latestPressedEscape != null && latestPressedEscape.elapsedNow() < INPUT_SEQUENCE_TIMEOUT -> {
            latestPressedEscapeTimeMarkState.set(null)
            onDoubleEscape()
            return@overrideInputHandler Propagate.STOP
          }

          else -> {
            latestPressedEscapeTimeMarkState.set(timeSource.markNow())
          }
        }
      }
      else {
        // Any other single input breaks an Escape sequence.
        latestPressedEscapeTimeMarkState.set(null)
      }
    }
    when (inputEvent) {
      is InputEvent.KeymapChord -> {
        // Focus navigation chords are passed on instead of being typed into the field
        if (inputEvent.chord in (focusNextChords ?: emptyList())) {
          return@overrideInputHandler Propagate.CONTINUE
        }

        // A plain left click carried as a chord is let through to the field.
        val inputFirst = inputEvent.chord.inputs.firstOrNull()
        if (inputFirst is Input.MouseClick && inputFirst.mouseButton == MouseButton.Left && inputFirst.modifiers == ModifiersState.NONE) {
          return@overrideInputHandler Propagate.CONTINUE
        }
        // A first Escape is not consumed above; it falls through to here and is written into the
        // query like any other chord. Chord inputs are joined with commas.
        textInputState.update {
          copy(input = inputEvent.chord.inputs.joinToString(",") { it.presentableEventString() })
        }
        Propagate.STOP
      }

      is InputEvent.UnmappedInput -> {
        val first = inputEvent.input
        if (first is Input.MouseClick && first.mouseButton == MouseButton.Left && first.modifiers == ModifiersState.NONE) {
          return@overrideInputHandler Propagate.CONTINUE
        }
        textInputState.update {
          copy(input = inputEvent.input.presentableEventString())
        }
        Propagate.STOP
      }

      is InputEvent.TextEntered -> {
        // Typed text replaces the whole query instead of being appended to it.
        textInputState.update { copy(input = inputEvent.input) }
        Propagate.STOP
      }

      else -> Propagate.CONTINUE
    }
  }
}

/**
 * Text that speed search matches per item. Name mode uses the ident and the presentable name, one
 * per line. Shortcut mode uses one line per bound chord, and unbound triggers give an empty
 * string, so no non-empty shortcut query matches them.
 */
private fun textToMatchFnForKeymapSearch(
  triggerToKeymapBindings: Map<Trigger, List<KeymapBinding>>,
  triggerToActions: Map<Trigger, List<Action>>,
  searchType: SearchType,
): ReadScope.(TriggerItem) -> String = { triggerItem ->
  when (searchType) {
    SearchType.BY_TRIGGER -> {
      "${triggerItem.trigger.ident}\n${triggerItem.trigger.presentableName(triggerToActions)}"
    }

    else -> {
      triggerToKeymapBindings[triggerItem.trigger]?.joinToString("\n") { it.chord.presentableText() } ?: ""
    }
  }
}

/**
 * Reports every KeymapTabActionIds entry.
 */
fun ContributionScope.registerKeymapTabActionIds() {
  reportedActions {
    KeymapTabActionIds.entries.map { it.id }
  }
}

/**
 * Entity a Keymap view is opened on; keymapView edits the document held by its retainer.
 */
data class KeymapTabEntity(override val eid: EID) : Entity {
  val documentRetainer: DocumentRetainerEntity by documentRetainerAttr

  companion object : EntityType<KeymapTabEntity>(KeymapTabEntity::class, ::KeymapTabEntity) {
    /**
     * The tab goes away with the retainer of the user keymap document it edits.
     */
    val documentRetainerAttr = requiredRef<DocumentRetainerEntity>("documentRetainer", RefFlags.CASCADE_DELETE_BY)

    /**
     * Written only when the user keymap file does not exist yet; trimMargin strips everything up
     * to and including each '|'.
     */
    val userKeymapTemplate = """
      |{
      |  // Each entry: {"key": "ctrl+shift+k", "action": "action-id"}; "mac", "win" or "linux" instead of "key" binds on that OS only, "-action-id" removes a binding
      |  "keymap": [
      |  ]
      |}
      |""".trimMargin()
  }
}

/**
 * List item wrapper around a trigger.
 */
data class TriggerItem(val trigger: Trigger)

enum class SearchType { BY_TRIGGER, BY_SHORTCUT }

/**
 * Lays out the trigger's presentable name followed by each bound chord's text, with 8dp between
 * them.
 */
@Composable
internal fun NoriaContext.CellContents(
  opts: ListItemOpts,
  item: TriggerItem,
  triggerToActions: Map<Trigger, List<Action>>,
  searchType: SearchType,
  chords: List<Chord>,
) {
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    UiText(item.trigger.presentableName(triggerToActions))
    chords.forEach { UiText(it.presentableText()) }
  }
}

/**
 * The "keymap" action opens the Keymap view on the tab that retains the user keymap document, made once.
 */
fun ContributionScope.gotoKeymap() {
  // Registers the "keymap" action, which opens the user keymap document and shows the Keymap view
  // on its tab.
  actions {
    action(ActionId("keymap"), "Keymap") {
      perform {
        withKeymapFileDocument { document ->
          change {
            // Reuses the tab whose retainer holds this document and creates a tab with a new
            // retainer only when none exists, so repeated runs show the same tab.
            val tab = KeymapTabEntity.all().firstOrNull { it.documentRetainer.document == document }
                      ?: KeymapTabEntity.new { it[KeymapTabEntity.documentRetainerAttr] = DocumentRetainer(document) }
            showView(keymapViewTypeId, tab)
          }
        }
      }
    }
  }
}
