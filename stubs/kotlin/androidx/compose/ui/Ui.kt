// Stand-in for the host editor's API, for the keymap plug-in: the modifier chain and alignments.
package androidx.compose.ui

/** A chain of elements; the screen reads input handlers, context actions, focus and tooltips. */
interface Modifier {
  val elements: List<Any>
  fun then(e: Any): Modifier = Chain(elements + e)
  companion object : Modifier { override val elements = emptyList<Any>() }
}

private class Chain(override val elements: List<Any>) : Modifier

inline fun <reified E> Modifier.all(): List<E> = elements.filterIsInstance<E>()

enum class Alignment { Top, CenterVertically, CenterHorizontally, End }
