// Stand-in for the host editor's API, for the keymap plug-in: shapes (accepted, not drawn).
package androidx.compose.foundation.shape

import androidx.compose.ui.unit.Dp

class RoundedCornerShape(val radius: Dp)
