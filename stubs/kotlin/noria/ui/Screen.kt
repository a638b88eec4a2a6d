// Stand-in for the host editor's API, for the keymap plug-in: the screen: rendering the window as text, focus, and the console's input.
package noria.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.all
import androidx.compose.ui.focus.Focusable
import fleet.compose.foundation.input.InputEvent
import fleet.compose.foundation.input.InputHandler
import fleet.compose.theme.components.modifiers.Tooltip
import fleet.frontend.keymap.keymap
import fleet.frontend.keymap.performChord
import fleet.frontend.layout.renderWindow
import noria.Node
import noria.NoriaContext
import noria.StateCell
import noria.Store
import noria.model.CommonTrigger
import noria.model.Propagate
import noria.model.components.TextInputData
import noria.ui.components.list.ListItemOpts
import noria.ui.events.Chord
import noria.ui.events.HandlerScope
import noria.ui.events.Input
import noria.ui.events.KeyboardModifiers
import noria.ui.events.handlerScope
import noria.windowManagement.api.ElementState
import noria.windowManagement.api.KeyModifier
import noria.windowManagement.api.ModifiersState
import noria.windowManagement.extensions.Key
import noria.windowManagement.extensions.KeyboardInputEvent

fun NoriaContext.withModifier(modifier: Modifier, f: NoriaContext.() -> Unit) = within(Node("group", "", modifier)).f()

/** Drawn over the window; the topmost layer takes the input. A click outside it calls [onClickOutside]. */
fun NoriaContext.modalLayer(onClickOutside: (() -> Unit)? = null, content: NoriaContext.() -> Unit) {
  val layer = Node("layer").apply { path = "${node.path}/layer${Screen.layers.size}"; props["outside"] = onClickOutside }
  Screen.layers += layer
  NoriaContext(layer).content()
}

@Suppress("UNCHECKED_CAST")
object Screen {
  /** The node that has the focus: the last one requested or clicked, if it is in the topmost layer. */
  var focusPath: String? = null
  private var hoverPath: String? = null
  internal val layers = ArrayList<Node>()

  /** Forgets all UI state, for a new start of the host. */
  fun reset() {
    focusPath = null
    hoverPath = null
    listOf(Store.live, Store.durable, Store.disposers).forEach { it.clear() }
  }

  private fun build(): Node {
    layers.clear()
    val root = Node("window")
    renderWindow(NoriaContext(root))
    Store.endRender()
    return root
  }

  private fun top(root: Node) = layers.lastOrNull() ?: root

  /** In the topmost layer: the focused node, else the first field, else the first focusable node, else the layer. */
  private fun focused(root: Node): Node = top(root).let { t ->
    t.walk().find { it.path == focusPath } ?: t.walk().find { it.kind == "field" }
      ?: t.walk().find { Focusable in it.modifier.elements } ?: t
  }

  fun render(): String {
    val root = build()
    val f = focused(root)
    return (lines(root, f) + layers.flatMap { listOf("--- dialog ---") + lines(it, f) }).joinToString("\n")
  }

  private fun lines(n: Node, focus: Node): List<String> {
    val kids = n.children.map { lines(it, focus) }.filter { it.isNotEmpty() }
    val p = n.props
    fun mark(s: String) = s + (if (p["alert"] == true) " (!)" else "") + (if (p["enabled"] == false) " (disabled)" else "")
    val own = when (n.kind) {
      "text" -> listOf(mark(n.label))
      "icon" -> listOf("<${n.label}>")
      "button" -> listOf(mark("[" + (if (p["icon"] == true) "<${n.label}>" else n.label) +
        when (p["selected"]) { true -> " on"; false -> " off"; else -> "" } + "]"))
      "field" -> listOf("[input: " + (if (n.label.isEmpty()) "(${p["placeholder"] ?: ""})" else "\"${n.label}\"") + "]" +
        (if (p["error"] == true) " (error)" else "") + (if (n == focus) " (focused)" else ""))
      "menuitem" -> listOf("- " + mark(n.label))
      "separator" -> listOf("----")
      "row" -> if (kids.isEmpty()) kids.flatten() else listOf(kids.joinToString("  ") { it[0] }) + kids.flatMap { it.drop(1) }
      "popup" -> kids.take(1).flatten() + kids.drop(1).flatten().map { "  $it" }
      "item" -> (p["opts"] as ListItemOpts).let { o ->
        val flags = listOf("hovered" to o.isHovered, "selected" to o.isSelected, "cursor" to o.isCursor).filter { it.second }
        val c = kids.flatten().ifEmpty { listOf("") }
        listOf("* " + c[0] + (if (flags.isEmpty()) "" else "  {${flags.joinToString { it.first }}}")) + c.drop(1).map { "  $it" }
      }
      "layer" -> kids.flatten().map { "  $it" }
      else -> kids.flatten()
    }
    val tip = p["tooltip"] as String? ?: n.modifier.all<Tooltip>().firstOrNull()?.text
    val hovered = hoverPath.let { it == n.path || it?.startsWith(n.path + "/") == true }
    return if (tip != null && hovered && own.isNotEmpty()) listOf(own[0] + "  (tooltip: $tip)") + own.drop(1) else own
  }

  private fun label(n: Node) = when (n.kind) {
    "field" -> n.label.ifEmpty { p(n, "placeholder") ?: "" }
    "button", "menuitem", "text", "icon" -> n.label
    else -> n.text()
  }
  private fun p(n: Node, key: String) = n.props[key] as String?

  private fun find(top: Node, text: String, ok: (Node) -> Boolean): Node? {
    val near = hoverPath.orEmpty().split("/")
    val nodes = top.walk().filter(ok).sortedByDescending { n -> n.path.split("/").zip(near).takeWhile { it.first == it.second }.size }
    return nodes.find { label(it) == text } ?: nodes.find { text in label(it) }
  }

  /** Gives the event to the handlers of [f] and its ancestors, innermost first, until one stops it. */
  private fun dispatch(f: Node, h: HandlerScope, e: InputEvent, override: Boolean) =
    f.chain().any { n -> n.modifier.all<InputHandler>().any { it.override == override && it.f(h, e) == Propagate.STOP } }

  /** Cancel closes open popups (and a dialog that closes on it). Else raw press and release events go to inputHandlers,
   * then the chord stage to overrideInputHandlers, then the keymap (context actions first). */
  suspend fun press(chord: String) {
    val mods = chord.trim().split('+')
    val c = Chord.fromKeymapRepresentation(chord).getOrElse {
      // Modifier keys alone ("shift", "ctrl+alt"): the last one's key, the others held
      require(mods.all { KeyModifier.byName(it) != null }) { "not a chord: $chord" }
      Chord(listOf(Input.Keystroke(Key(mods.last()), ModifiersState(mods.dropLast(1).mapNotNull(KeyModifier::byName).toSet()))))
    }
    val root = build()
    val popups = top(root).walk().mapNotNull { it.props["close"] as (() -> Unit)? }.toList()
    if (popups.isNotEmpty() && keymap()[c].orEmpty().any { it.trigger == CommonTrigger.Cancel }) return popups.forEach { it() }
    val f = focused(root)
    val h = handlerScope(f)
    var stopped = false
    for (input in c.inputs) {
      val old = KeyboardModifiers.state
      KeyboardModifiers.state = input.modifiers
      for (s in ElementState.entries) {
        val e = when (input) {
          is Input.Keystroke -> InputEvent.RawKeyboardInput(KeyboardInputEvent(input.key, s))
          is Input.MouseClick -> InputEvent.RawMouseInput(input.mouseButton, s)
        }
        stopped = dispatch(f, h, e, false) || stopped
      }
      KeyboardModifiers.state = old
    }
    if (stopped) return
    if (if (keymap()[c] != null) dispatch(f, h, InputEvent.KeymapChord(c), true)
        else c.inputs.any { dispatch(f, h, InputEvent.UnmappedInput(it), true) }) return
    performChord(h.actionContext, c)
  }

  /** TextEntered to the focused chain; unless stopped, the text goes into the focused field. */
  fun type(text: String) {
    val f = focused(build())
    val h = handlerScope(f)
    val e = InputEvent.TextEntered(text)
    if (dispatch(f, h, e, false) || dispatch(f, h, e, true)) return
    val cell = f.props["cell"] as? StateCell<TextInputData> ?: throw IllegalArgumentException("no text field has the focus")
    cell.update { copy(input = input + text) }
  }

  /** Clicks what shows [text] in the topmost layer (nearest the pointer first): a button, menu item, list row
   * (selects) or field (focuses). Open popups that do not hold it close. */
  fun click(text: String) {
    val root = build()
    val top = top(root)
    val clickable = { n: Node ->
      n.props["onClick"] != null || n.props["select"] != null || n.kind == "field"
    }
    val n = find(top, text, clickable) ?: run {
      val outside = top.props["outside"] as (() -> Unit)?
      require(outside != null && (listOf(root) + layers).any { find(it, text, clickable) != null }) { "nothing to click shows '$text'" }
      return outside()
    }
    val h = handlerScope(n)
    top.walk().filter { it.props["close"] != null && it !in n.chain() }.forEach { (it.props["close"] as () -> Unit)() }
    when {
      n.kind == "field" -> focusPath = n.path
      n.props["select"] != null -> (n.props["select"] as () -> Unit)()
      else -> {
        require(n.props["enabled"] != false) { "'$text' is disabled" }
        (n.props["onClick"] as ((HandlerScope) -> Unit)?)?.invoke(h)
      }
    }
  }

  /** Opens the right-click menu of what shows [text]. */
  fun rclick(text: String) {
    val n = find(top(build()), text) { it.props["rclick"] != null } ?: throw IllegalArgumentException("no menu on '$text'")
    (n.props["rclick"] as () -> Unit)()
  }

  /** Puts the pointer over what shows [text]: its tooltips show, and a list row under it is hovered. */
  fun hover(text: String) {
    val top = top(build())
    val n = find(top, text) { it.label.isNotEmpty() } ?: throw IllegalArgumentException("nothing shows '$text'")
    hoverPath = n.path
    val chain = n.chain()
    top.walk().filter { it.kind == "list" }.forEach { l ->
      (l.props["hover"] as (Any?) -> Unit)(chain.find { it.parent == l && it.kind == "item" }?.props?.get("item"))
    }
  }
}
