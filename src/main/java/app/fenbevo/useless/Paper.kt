/*
 * Holds eight opaque Compose colors as shared constants, so every screen draws from one fixed
 * palette.
 */
package app.fenbevo.useless

import androidx.compose.ui.graphics.Color

object Paper {
    val ground = Color(0xFFF1F3F8)
    val sheet = Color(0xFFFFFFFF)
    val ink = Color(0xFF151B33)
    val soft = Color(0xFF56607E)
    val rule = Color(0xFFBCC6F0)
    val cobalt = Color(0xFF2747D9)
    val highlight = Color(0xFFFFCC00)
    val highlightDeep = Color(0xFFE0A800)
}
