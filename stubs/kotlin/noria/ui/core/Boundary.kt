// Stand-in for the host editor's API, for the keymap plug-in: render boundaries.
package noria.ui.core

import noria.Node
import noria.NoriaContext

fun NoriaContext.boundary(f: NoriaContext.() -> Unit) = within(Node("group")).f()
