// Stand-in for the host editor's API, for the keymap plug-in: clipping (accepted, not drawn).
package androidx.compose.ui.draw

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier

fun Modifier.clip(shape: RoundedCornerShape) = this
