// Stand-in for the host editor's API, for the keymap plug-in: buttons, text, icons, menus and tooltips.
package fleet.compose.theme.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import fleet.compose.theme.currentActionContext
import fleet.compose.theme.keys.Color
import fleet.compose.theme.text.NoriaParagraphStyle
import noria.Node
import noria.NoriaContext
import noria.model.ActionContext
import noria.model.ThemeKey
import noria.set
import noria.state
import noria.ui.events.HandlerScope

private fun NoriaContext.button(label: String, icon: Boolean, enabled: Boolean, modifier: Modifier, onClick: HandlerScope.() -> Unit) =
  add(Node("button", label, modifier)).props.apply { put("icon", icon); put("enabled", enabled); put("onClick", onClick) }

fun NoriaContext.Button(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: HandlerScope.() -> Unit) =
  button(text, false, enabled, modifier, onClick)
fun NoriaContext.PrimaryButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: HandlerScope.() -> Unit) =
  button(text, false, enabled, modifier, onClick)
fun NoriaContext.GhostButton(icon: ThemeKey<String>, modifier: Modifier = Modifier, enabled: Boolean = true, onPress: HandlerScope.() -> Unit) =
  button(icon.value, true, enabled, modifier, onPress)
fun NoriaContext.SmallGhostButton(icon: ThemeKey<String>, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: HandlerScope.() -> Unit) =
  button(icon.value, true, enabled, modifier, onClick)
fun NoriaContext.SmallGhostToggleButton(icon: ThemeKey<String>, selected: Boolean, modifier: Modifier = Modifier, onToggle: HandlerScope.(Boolean) -> Unit) =
  button(icon.value, true, true, modifier) { onToggle(!selected) }.put("selected", selected)

/**
 * The size argument is ignored in this stub, so every icon is added the same way, whereas a UI
 * icon component is drawn at the size it is given.
 */
fun NoriaContext.Icon(key: ThemeKey<String>, size: DpSize? = null) { add(Node("icon", key.value)) }

/**
 * Only the alert flag of the colour is kept in this stub, and the style and paragraph style are
 * ignored, whereas a UI text component draws its text in the colour and style it is given.
 */
fun NoriaContext.UiText(text: String, color: Color? = null, style: ThemeKey<String>? = null, paragraphStyle: NoriaParagraphStyle? = null) {
  add(Node("text", text)).props["alert"] = color?.alert
}

sealed class MenuItem {
  class Action(
    val text: String, val enabled: Boolean, val closeOnAction: Boolean = true, val textColor: ThemeKey<Color>? = null,
    val callback: HandlerScope.() -> Unit,
  ) : MenuItem()
  object Separator : MenuItem()
}

/** Clicking an enabled item runs it and, with closeOnAction, closes the popup that holds the menu. */
fun NoriaContext.Menu(items: List<MenuItem>) {
  val menu = within(Node("menu"))
  items.forEach { item ->
    if (item is MenuItem.Action) menu.add(Node("menuitem", item.text)).props.apply {
      put("enabled", item.enabled)
      put("alert", item.textColor?.value?.alert)
      put("onClick", { h: HandlerScope -> item.callback(h); if (item.closeOnAction) closePopup?.invoke() })
    }
    else menu.add(Node("separator"))
  }
}

/** The content, and below it the menu while a right click has it open. */
fun NoriaContext.withMenu(menu: NoriaContext.(ActionContext) -> List<MenuItem>, cursor: Boolean = false, content: NoriaContext.() -> Unit) {
  val open = state { false }
  val popup = within(Node("popup"))
  popup.node.props["rclick"] = { open.set(true) }
  popup.within(Node("group")).content()
  if (read(open)) popup.within(Node("group").apply { props["close"] = { open.set(false) } }) { open.set(false) }.run { Menu(menu(currentActionContext(node))) }
}

/** Shown on the screen while the pointer is over the content (see Screen.hover). */
fun NoriaContext.withTooltip(tooltip: String?, content: NoriaContext.() -> Unit) =
  within(Node("group")).apply { node.props["tooltip"] = tooltip }.content()
