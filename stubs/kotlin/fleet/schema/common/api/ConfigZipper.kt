// Stand-in for the host editor's API, for the keymap plug-in: JSON values as config zippers, and their parser.
package fleet.schema.common.api

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A JSON value. Subclasses render themselves as the text a completion inserts, a snippet placeholder written
 * `${text}` (the completion numbers them). A parsed value knows its [start]/[end] in the document.
 */
abstract class ConfigZipper {
  open val children: List<ConfigZipper> get() = emptyList()
  internal var start = -1
  internal var end = -1

  fun childAt(i: Int): ConfigZipper = children[i]
  open fun replaceChildAt(i: Int, z: ConfigZipper): ConfigZipper = throw IndexOutOfBoundsException("$this has no child $i")
  fun setComment(comment: String): ConfigZipper = Commented(this, comment)
  abstract fun render(): String
  override fun toString() = render()

  class Primitive(val content: String, val quoted: Boolean) : ConfigZipper() {
    internal val contentStart get() = start + if (quoted) 1 else 0
    override fun render() = if (quoted) JsonPrimitive(content).toString() else content
  }

  /** An object `{`, an array `[`, a property `:` (key, value) or a document's top-level values ` `. */
  class Node(val kind: Char, override val children: List<ConfigZipper>) : ConfigZipper() {
    override fun replaceChildAt(i: Int, z: ConfigZipper) = Node(kind, children.toMutableList().also { it[i] = z })
    override fun render() = when (kind) {
      ':' -> children.joinToString(": ") { it.render() }
      '{' -> children.joinToString(", ", "{", "}") { it.render() }
      '[' -> children.joinToString(", ", "[", "]") { it.render() }
      else -> children.joinToString("\n") { it.render() }
    }
  }

  private class Commented(val value: ConfigZipper, val comment: String) : ConfigZipper() {
    override val children get() = value.children
    override fun replaceChildAt(i: Int, z: ConfigZipper) = Commented(value.replaceChildAt(i, z), comment)
    override fun render() = (if (comment.isEmpty()) "" else comment + "\n") + value.render()
  }
}

internal fun <Z : ConfigZipper> Z.at(s: Int, e: Int): Z = apply { start = s; end = e }

/** A value as a zipper: through [serializer], or a JsonElement as it is when [serializer] is null. */
fun <T> T.toConfigZipper(serializer: SerializationStrategy<T>?): ConfigZipper =
  (if (serializer == null) this as JsonElement else Json.encodeToJsonElement(serializer, this)).zipper()

private fun JsonElement.zipper(): ConfigZipper = when (this) {
  is JsonObject -> ConfigZipper.Node('{', map { (k, v) -> ConfigZipper.Node(':', listOf(ConfigZipper.Primitive(k, true), v.zipper())) })
  is JsonArray -> ConfigZipper.Node('[', map { it.zipper() })
  is JsonNull -> ConfigZipper.Primitive("null", false)
  is JsonPrimitive -> ConfigZipper.Primitive(content, isString)
}

/** Parses JSON tolerantly (`//` comments, missing values, commas or closers): the top-level values, with offsets. */
internal fun parseJson(s: String): ConfigZipper.Node {
  var i = 0
  fun peek() = s.getOrNull(i)
  fun ws() {
    while (i < s.length) {
      if (s[i].isWhitespace()) i++
      else if (s.startsWith("//", i)) while (i < s.length && s[i] != '\n') i++
      else break
    }
  }
  fun str(): ConfigZipper {
    val st = i++
    val sb = StringBuilder()
    while (i < s.length && s[i] != '"' && s[i] != '\n') {
      val c = s[i++]
      // Escapes other than n, t, r, b and u give the escaped character itself, so `\"`, `\\` and
      // `\/` read as in JSON, but `\f` gives the letter f here, unlike JSON, where it stands for a
      // form feed; a backslash that ends the text is kept as it is.
      if (c != '\\' || i >= s.length) sb.append(c)
      else when (val e = s[i++]) {
        'n' -> sb.append('\n')
        't' -> sb.append('\t')
        'r' -> sb.append('\r')
        'b' -> sb.append('\b')
        'u' -> sb.append(s.substring(i, minOf(i + 4, s.length)).toIntOrNull(16)?.toChar() ?: '?').also { i = minOf(i + 4, s.length) }
        else -> sb.append(e)
      }
    }
    if (peek() == '"') i++
    return ConfigZipper.Primitive(sb.toString(), true).at(st, i)
  }
  fun bare(): ConfigZipper {
    val st = i
    while (i < s.length && !s[i].isWhitespace() && s[i] !in "{}[],:\"" && !s.startsWith("//", i)) i++
    return ConfigZipper.Primitive(s.substring(st, i), false).at(st, i)
  }
  lateinit var value: () -> ConfigZipper
  fun items(kind: Char, item: () -> ConfigZipper): ConfigZipper {
    val st = i++
    val close = if (kind == '{') '}' else ']'
    val list = mutableListOf<ConfigZipper>()
    while (true) {
      ws()
      val c = peek()
      if (c == null || c == close) { if (c != null) i++; break }
      if (c == '}' || c == ']') break
      val before = i
      val z = item()
      if (i == before) i++ else list += z
    }
    return ConfigZipper.Node(kind, list).at(st, i)
  }
  fun prop(): ConfigZipper {
    val key = if (peek() == '"') str() else bare()
    ws()
    val v = if (peek() == ':') {
      val colon = ++i
      value().let { if (it is ConfigZipper.Primitive && it.start == it.end) it.at(colon, it.end) else it }
    }
    else ConfigZipper.Primitive("", false).at(i, i)
    return ConfigZipper.Node(':', listOf(key, v)).at(key.start, i)
  }
  value = {
    ws()
    when (peek()) {
      '{' -> items('{', ::prop)
      '[' -> items('[') { value() }
      '"' -> str()
      else -> bare()
    }
  }
  val top = mutableListOf<ConfigZipper>()
  while (true) {
    ws()
    if (i >= s.length) break
    val before = i
    val z = value()
    if (i == before) i++ else top += z
  }
  return ConfigZipper.Node(' ', top).at(0, s.length)
}
