// Stand-in for the host editor's API, for the keymap plug-in: a document's JSON syntax and its symbol tree.
package fleet.frontend.lang

import fleet.common.document.DocumentEntity
import fleet.schema.common.api.ConfigZipper
import fleet.schema.common.api.parseJson
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job

data class SyntaxContainer(val text: String) {
  fun getDataAsync(job: Job): Deferred<AstContainer> = CompletableDeferred<AstContainer>(job).apply { complete(AstContainer(parseJson(text))) }
}

class AstContainer(private val root: ConfigZipper) {
  fun root(): ConfigZipper = root
}

/** The document's syntaxes: one for a JSON document, null for others. Reads the text, so queries follow it. */
fun DocumentEntity.getSyntaxes(): List<SyntaxContainer>? = if (mediaType.subtype == "json") listOf(SyntaxContainer(text.toString())) else null

class SymbolNode(val name: String, val children: List<SymbolNode>)

/** A node per top-level value of [roots]; below, a node per value that [aspect] names (with its value's children). */
fun symbolTree(roots: List<ConfigZipper>, aspect: (ConfigZipper) -> String?): SymbolNode {
  fun node(z: ConfigZipper): SymbolNode {
    val value = if ((z as? ConfigZipper.Node)?.kind == ':') z.childAt(1) else z
    return SymbolNode(aspect(z) ?: "", value.children.filter { aspect(it) != null }.map(::node))
  }
  return SymbolNode("", roots.flatMap { it.children }.map(::node))
}
