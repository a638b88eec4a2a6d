// Stand-in for the host editor's API, for the keymap plug-in: the UI core (node tree, render contexts, state cells).
package noria

import androidx.compose.ui.Modifier
import androidx.compose.ui.all
import androidx.compose.ui.focus.FocusRequester
import fleet.compose.theme.ActionContextCollector
import fleet.compose.theme.currentActionContext

/** Where cells are read: `read(cell)` and `cell.read()`. */
abstract class ReadScope {
  fun <T> read(cell: StateCell<T>): T = cell.run { this@ReadScope.read() }
  @JvmName("readCell") fun <T> StateCell<T>.read(): T = read(this)
}

interface StateCell<T> {
  fun ReadScope.read(): T
  fun update(f: T.() -> T)
}

class Cell<T>(var value: T) : StateCell<T> {
  override fun ReadScope.read(): T = value
  override fun update(f: T.() -> T) { value = value.f() }
}

fun <T> set(cell: StateCell<T>, v: T) = cell.update { v }
@JvmName("setCell") fun <T> StateCell<T>.set(v: T) = update { v }

/** One node of the screen: [kind] says how it prints, [label] is its own text, [props] hold what its kind needs. */
class Node(val kind: String, var label: String = "", val modifier: Modifier = Modifier) {
  var path = ""
  var parent: Node? = null
  val children = ArrayList<Node>()
  val props = HashMap<String, Any?>()
  fun chain(): List<Node> = generateSequence(this) { it.parent }.toList()
  fun walk(): Sequence<Node> = sequenceOf(this) + children.asSequence().flatMap { it.walk() }
  fun text(): String = (listOf(label) + children.map { it.text() }).filter { it.isNotEmpty() }.joinToString(" ")
}

/** Live state (dropped when a render no longer reaches it), durable state, and effects' disposers. */
object Store {
  val live = HashMap<String, Any?>()
  val durable = HashMap<String, Cell<*>>()
  val touched = HashSet<String>()
  val disposers = HashMap<String, () -> Unit>()
  fun endRender() {
    live.keys.retainAll(touched)
    (disposers.keys - touched).forEach { disposers.remove(it)!!() }
    touched.clear()
  }
}

@Suppress("UNCHECKED_CAST")
fun <T> durableCell(key: String, init: () -> T): StateCell<T> = Store.durable.getOrPut(key) { Cell(init()) } as Cell<T>

/** Builds the children of [node]; state is keyed by the node's path, the init lambda's class and an ordinal. */
open class NoriaContext(val node: Node, val closePopup: (() -> Unit)? = null) : ReadScope() {
  private val ordinals = HashMap<String, Int>()

  fun slot(init: Any): String {
    val c = init.javaClass.name
    return "${node.path}|$c|${ordinals.merge(c, 1, Int::plus)}".also { Store.touched += it }
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> remembered(site: Any, make: () -> T): T = Store.live.getOrPut(slot(site)) { make() } as T

  fun add(n: Node, segment: Any = node.children.size): Node {
    n.parent = node
    n.path = "${node.path}/$segment"
    node.children += n
    n.modifier.all<FocusRequester>().forEach { it.path = n.path }
    return n
  }

  fun within(n: Node, close: (() -> Unit)? = closePopup) = NoriaContext(add(n), close)

  fun Modifier.collectActionContext(c: ActionContextCollector): Modifier = also { c.context = currentActionContext(node, this) }
}

fun <T> NoriaContext.state(init: () -> T): StateCell<T> = remembered(init) { Cell(init()) }
fun <T> NoriaContext.memo(f: () -> T): T = f()
fun NoriaContext.scope(key: Any?, f: NoriaContext.() -> Unit) = NoriaContext(add(Node("group"), "[$key]"), closePopup).f()
