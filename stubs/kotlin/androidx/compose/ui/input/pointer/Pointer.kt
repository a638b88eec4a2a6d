// Stand-in for the host editor's API, for the keymap plug-in: pointer icons (accepted, not drawn).
package androidx.compose.ui.input.pointer

import androidx.compose.ui.Modifier

enum class PointerIcon { Default }
fun Modifier.pointerHoverIcon(icon: PointerIcon) = this
