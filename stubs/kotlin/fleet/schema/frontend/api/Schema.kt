// Stand-in for the host editor's API, for the keymap plug-in: schema completion and daemons, and their engine.
package fleet.schema.frontend.api

import fleet.frontend.editor.EditorLayoutEntity
import fleet.frontend.layout.LayoutEntity
import fleet.frontend.layout.isVisible
import fleet.frontend.navigation.lastOpenedDocument
import fleet.kernel.plugins.ContributionScope
import fleet.schema.common.api.ConfigZipper
import fleet.schema.common.api.internal.DescriptorByFileContribution
import fleet.schema.common.api.parseJson
import fleet.schema.protocol.ConfigSchema
import fleet.schema.protocol.ConfigSchemaKind
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import fleet.kernel.plugins.Host as Plugins

sealed interface ConfigSchemaLocation {
  /** [start] to [end] inside [zip]'s content. */
  data class Range(val zip: ConfigZipper, val start: Int, val end: Int) : ConfigSchemaLocation
}

class ConfigSchemaCompletionItem(val presentableText: String, val typeText: String?, val priority: Int, val zipper: ConfigZipper) {
  class Builder {
    var presentableText: String? = null
    var typeText: String? = null
    var priority = 0
  }

  companion object {
    fun build(f: Builder.() -> ConfigZipper): ConfigSchemaCompletionItem = Builder().let { b ->
      val z = b.f()
      ConfigSchemaCompletionItem(b.presentableText ?: (z as? ConfigZipper.Primitive)?.content ?: z.toString(), b.typeText, b.priority, z)
    }
  }
}

interface ConfigSchemaCompletionProvider {
  fun provideCompletion(location: ConfigSchemaLocation): Flow<ConfigSchemaCompletionItem>
}

sealed interface ConfigSchemaDaemon {
  data class Highlight(val location: ConfigSchemaLocation, val severity: Severity, val message: String) : ConfigSchemaDaemon {
    enum class Severity { Error }
  }
}

interface ConfigSchemaDaemonProvider {
  fun subscribe(zip: ConfigZipper): Flow<List<ConfigSchemaDaemon>>
}

class SchemaCompletionContribution(val kind: ConfigSchemaKind, val provider: () -> ConfigSchemaCompletionProvider)

class SchemaDaemonContribution(val kind: ConfigSchemaKind, val provider: () -> ConfigSchemaDaemonProvider)

fun ContributionScope.schemaCompletion(kind: ConfigSchemaKind, provider: () -> ConfigSchemaCompletionProvider) {
  contributions += SchemaCompletionContribution(kind, provider)
}

fun ContributionScope.schemaDaemon(kind: ConfigSchemaKind, provider: () -> ConfigSchemaDaemonProvider) {
  contributions += SchemaDaemonContribution(kind, provider)
}

/** A value with its place in the schema: descriptor and the annotations of the element holding it. */
private class Schematized(val zip: ConfigZipper, val d: SerialDescriptor?, val ann: List<Annotation>) {
  val kind get() = (ann + d?.annotations.orEmpty()).filterIsInstance<ConfigSchema>().firstOrNull()?.kind

  /** The place of element [i] of this value's descriptor. */
  fun element(i: Int): Schematized? = d?.let { Schematized(zip, it.getElementDescriptor(i), it.getElementAnnotations(i)) }

  /** Child [i]: an array's element, an object's property (same descriptor), a property's value. */
  fun child(i: Int): Schematized {
    val c = zip.childAt(i)
    val shape = (zip as ConfigZipper.Node).kind
    val s = when {
      shape == '[' && d?.kind == StructureKind.LIST -> element(0)
      shape == '{' -> Schematized(c, d, emptyList())
      shape == ':' && i == 1 && d?.kind == StructureKind.CLASS -> d.getElementIndex((zip.childAt(0) as ConfigZipper.Primitive).content).takeIf { it >= 0 }?.let(::element)
      else -> null
    }
    return Schematized(c, s?.d, s?.ann.orEmpty())
  }

  fun all(): Sequence<Schematized> = sequenceOf(this) + zip.children.indices.asSequence().flatMap { child(it).all() }
}

private class Target(val text: String, val top: List<Schematized>)

private fun target(): Target {
  val focused = LayoutEntity.all().firstNotNullOfOrNull { t -> (t.content as? EditorLayoutEntity)?.takeIf { t.isVisible() }?.document }
  val doc = requireNotNull(focused ?: lastOpenedDocument()) { "no document is open" }
  val text = doc.text.toString()
  val address = doc.fileAddress
  val d = address?.let { a -> Plugins.contributions.filterIsInstance<DescriptorByFileContribution>().firstNotNullOfOrNull { it.f(a) } }?.descriptor
  return Target(text, parseJson(text).children.map { Schematized(it, d, emptyList()) })
}

private fun String.position(offset: Int): String = substring(0, offset).let { "${it.count { c -> c == '\n' } + 1}:${offset - it.lastIndexOf('\n')}" }

/** Whether [p]'s characters appear in this text in order, ignoring case. */
private fun String.fuzzyMatches(p: String): Boolean {
  var j = 0
  for (c in this) if (j < p.length && c.equals(p[j], ignoreCase = true)) j++
  return j == p.length
}

/** The console's `complete <line>:<column>`: the completion items at that caret of the open document. */
suspend fun completeCommand(line: Int, column: Int) {
  val t = target()
  val lines = t.text.split('\n')
  require(line in 1..lines.size && column in 1..lines[line - 1].length + 1) { "no position $line:$column in the document" }
  val caret = lines.take(line - 1).sumOf { it.length + 1 } + column - 1
  fun ConfigZipper.holds() = if (this is ConfigZipper.Node && kind != ':') start < caret && (caret < end || t.text[end - 1] != if (kind == '{') '}' else ']')
  else caret in start..end
  var at = t.top.firstOrNull { it.zip.holds() } ?: return println("no completion at $line:$column")
  while (true) {
    val i = at.zip.children.indexOfFirst { it.holds() }
    if (i < 0) break
    at = at.child(i)
  }
  // Between an array's elements: the place of a new element.
  if ((at.zip as? ConfigZipper.Node)?.kind == '[' && at.d?.kind == StructureKind.LIST) at = at.element(0)!!
  val kind = at.kind
  val providers = Plugins.contributions.filterIsInstance<SchemaCompletionContribution>().filter { it.kind::class == kind }
  if (providers.isEmpty()) return println("no completion at $line:$column")
  val z = at.zip
  val offset = if (z is ConfigZipper.Primitive) (caret - z.contentStart).coerceIn(0, z.content.length) else 0
  val prefix = if (z is ConfigZipper.Primitive) z.content.substring(0, offset) else ""
  val items = providers.flatMap { it.provider().provideCompletion(ConfigSchemaLocation.Range(z, offset, offset)).toList() }
    .filter { it.presentableText.fuzzyMatches(prefix) }.sortedBy { it.priority }
  println("completion at $line:$column (${kind?.simpleName}): ${items.size} items")
  items.forEach {
    var tabStop = 0
    val inserted = Regex("""\$\{""").replace(it.zipper.render().replace("\n", "\\n")) { "\${${++tabStop}:" }
    println("  ${it.presentableText} | ${it.typeText ?: ""} | priority ${it.priority} | $inserted")
  }
}

/** The console's `check`: every highlight the daemons give for the open document's values. */
suspend fun checkCommand() {
  val t = target()
  val daemons = Plugins.contributions.filterIsInstance<SchemaDaemonContribution>()
  val found = t.top.asSequence().flatMap { it.all() }.filter { it.zip is ConfigZipper.Primitive && it.kind != null }.toList().flatMap { s ->
    daemons.filter { it.kind::class == s.kind }.flatMap { it.provider().subscribe(s.zip).first() }
  }.filterIsInstance<ConfigSchemaDaemon.Highlight>().map { h ->
    val r = h.location as ConfigSchemaLocation.Range
    val base = (r.zip as ConfigZipper.Primitive).contentStart
    Triple(base + r.start, base + r.end, h)
  }.sortedBy { it.first }
  if (found.isEmpty()) println("no problems")
  found.forEach { (s, e, h) -> println("${t.text.position(s)}-${t.text.position(e)} ${h.severity}: ${h.message}") }
}
