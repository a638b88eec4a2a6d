// Stand-in for the host editor's API, for the keymap plug-in: lists with speed search, a cursor and hover.
package noria.ui.components.list

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fleet.compose.foundation.input.InputEvent
import fleet.compose.foundation.input.overrideInputHandler
import noria.Node
import noria.NoriaContext
import noria.ReadScope
import noria.StateCell
import noria.model.Propagate
import noria.model.components.TextInputData
import noria.set
import noria.ui.components.FocusTargetScope
import noria.ui.events.HandlerScope
import noria.ui.events.Input
import noria.windowManagement.api.ModifiersState

data class ListItemOpts(val isHovered: Boolean, val isSelected: Boolean, val isCursor: Boolean)

/** The cursor item is the selected one. */
data class ListState(val cursor: Any? = null, val hovered: Any? = null)

sealed interface SpeedSearchOptions {
  /** The default matcher wants the pattern's characters in order within one line of the text, ignoring case. */
  data class Custom(
    val active: StateCell<Boolean>,
    val input: StateCell<TextInputData>,
    val hasResults: StateCell<Boolean>,
    val showSearchPopup: Boolean = true,
    val matcher: (pattern: String, text: String) -> Boolean = { p, t ->
      t.lines().any { l -> p.lowercase().fold(l.lowercase()) { rest, c -> rest.substringAfter(c, "\u0000") } != "\u0000" }
    },
  ) : SpeedSearchOptions
}

class ListViewOptions(val autoSelectFirst: Boolean = true, val speedSearchOptions: SpeedSearchOptions? = null, val itemSpacing: Dp = defaultListItemSpacing())

fun defaultListItemSpacing() = 2.dp

class ListModel<T>(
  val items: List<T>, val listState: StateCell<ListState>, val options: ListViewOptions, val onAction: (HandlerScope.(T) -> Unit)?,
  val textToMatch: ReadScope.(T) -> String, val renderer: NoriaContext.(T, ListItemOpts) -> Unit,
)

fun <T> listModel(
  items: List<T>,
  listState: StateCell<ListState>,
  options: ListViewOptions = ListViewOptions(),
  onAction: (HandlerScope.(T) -> Unit)? = null,
  textToMatch: ReadScope.(T) -> String = { it.toString() },
  renderer: NoriaContext.(T, ListItemOpts) -> Unit,
) = ListModel(items, listState, options, onAction, textToMatch, renderer)

/** The header, then the items passing speed search; up/down move the cursor, enter performs onAction on it. */
fun <T> NoriaContext.listView(model: ListModel<T>, modifier: Modifier = Modifier, header: FocusTargetScope.() -> Unit = {}) {
  val search = model.options.speedSearchOptions as? SpeedSearchOptions.Custom
  val pattern = search?.let { read(it.input).input }.orEmpty()
  val shown = model.items.filter { pattern.isEmpty() || search!!.matcher(pattern, model.textToMatch(this, it)) }
  search?.active?.set(pattern.isNotEmpty())
  search?.hasResults?.set(shown.isNotEmpty())
  if (model.options.autoSelectFirst && read(model.listState).cursor !in shown) model.listState.update { copy(cursor = shown.firstOrNull()) }
  val keys = modifier.overrideInputHandler { e ->
    val input = when (e) {
      is InputEvent.KeymapChord -> e.chord.inputs.singleOrNull()
      is InputEvent.UnmappedInput -> e.input
      else -> null
    }
    val key = (input as? Input.Keystroke)?.takeIf { it.modifiers == ModifiersState.NONE }?.key?.name
    val i = shown.indexOf(read(model.listState).cursor)
    val to = when (key) {
      "down" -> (i + 1).coerceAtMost(shown.size - 1)
      "up" -> (i - 1).coerceAtLeast(0)
      else -> -1
    }
    when {
      to in shown.indices -> { model.listState.update { copy(cursor = shown[to]) }; Propagate.STOP }
      key == "enter" && i >= 0 && model.onAction != null -> { model.onAction.invoke(this, shown[i]); Propagate.STOP }
      else -> Propagate.CONTINUE
    }
  }
  val list = within(Node("list", "", keys))
  list.node.props["hover"] = { item: Any? -> model.listState.update { copy(hovered = item) } }
  FocusTargetScope(list.add(Node("group")), closePopup).header()
  val state = read(model.listState)
  shown.forEach { item ->
    val opts = ListItemOpts(state.hovered == item, state.cursor == item, state.cursor == item)
    val row = list.add(Node("item"), "[$item]")
    row.props.apply { put("item", item); put("opts", opts); put("select", { model.listState.update { copy(cursor = item) } }) }
    NoriaContext(row, closePopup).(model.renderer)(item, opts)
  }
}
