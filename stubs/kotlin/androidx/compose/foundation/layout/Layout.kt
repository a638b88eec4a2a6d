// Stand-in for the host editor's API, for the keymap plug-in: rows, columns and sizes (sizes accepted, not drawn).
package androidx.compose.foundation.layout

import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import noria.Node
import noria.NoriaContext

object Arrangement {
  val Start = this
  /**
   * Returns Arrangement itself and ignores space, where Compose's spacedBy puts that gap between
   * children.
   */
  fun spacedBy(space: Dp, alignment: Alignment? = null) = this
}

class RowScope(node: Node, closePopup: (() -> Unit)?) : NoriaContext(node, closePopup) {
  fun Modifier.weight(weight: Float) = this
}

class ColumnScope(node: Node, closePopup: (() -> Unit)?) : NoriaContext(node, closePopup)

/** Printed on one line when each child prints one line. */
fun NoriaContext.Row(
  modifier: Modifier = Modifier,
  horizontalArrangement: Arrangement = Arrangement.Start,
  verticalAlignment: Alignment = Alignment.Top,
  content: RowScope.() -> Unit,
) = RowScope(add(Node("row", "", modifier)), closePopup).content()

fun NoriaContext.Column(modifier: Modifier = Modifier, content: ColumnScope.() -> Unit) =
  ColumnScope(add(Node("column", "", modifier)), closePopup).content()

/**
 * Adds nothing, unlike Compose's Spacer, which lays out an empty element.
 */
fun NoriaContext.Spacer(modifier: Modifier = Modifier) = Unit

fun Modifier.padding(all: Dp) = this
fun Modifier.padding(start: Dp = Dp(0f), top: Dp = Dp(0f), end: Dp = Dp(0f), bottom: Dp = Dp(0f)) = this
fun Modifier.width(width: Dp) = this
fun Modifier.height(height: Dp) = this
fun Modifier.heightIn(min: Dp = Dp(0f), max: Dp = Dp(Float.MAX_VALUE)) = this
fun Modifier.fillMaxWidth() = this
fun Modifier.wrapContentWidth(align: Alignment = Alignment.CenterHorizontally) = this
