// Stand-in for the host editor's API, for the keymap plug-in: remembered values, mutable state and effects.
package androidx.compose.runtime

import noria.NoriaContext
import noria.Store

annotation class Composable

class MutableState<T>(var value: T)

fun <T> mutableStateOf(value: T) = MutableState(value)

fun <T> NoriaContext.remember(init: () -> T): T = remembered(init, init)

class DisposableEffectResult(val dispose: () -> Unit)
object DisposableEffectScope {
  fun onDispose(f: () -> Unit) = DisposableEffectResult(f)
}

/** Runs [effect] when the call first appears (or [key1] changes); its onDispose runs once a render no longer reaches it. */
fun NoriaContext.DisposableEffect(key1: Any?, effect: DisposableEffectScope.() -> DisposableEffectResult) {
  val k = slot(effect) + "|$key1"
  Store.touched += k
  if (k !in Store.disposers) Store.disposers[k] = DisposableEffectScope.effect().dispose
}
