// Stand-in for the host editor's API, for the keymap plug-in: sizes.
package androidx.compose.ui.unit

@JvmInline value class Dp(val value: Float)
val Int.dp get() = Dp(toFloat())
class DpSize(val width: Dp, val height: Dp)
