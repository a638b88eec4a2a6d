/*
 * Returns null as the starting time mark value.
 */
package fleet.plugins.keymap.frontend.dialog

import kotlin.time.TimeMark

@Suppress("unused")
private fun LatestPressedEventTimeMarkStateInit(): TimeMark? = null
