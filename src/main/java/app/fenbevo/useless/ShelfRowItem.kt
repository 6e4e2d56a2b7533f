/*
 * Draws one entry of a horizontal shelf: a clickable row with a cover, title, lesson count and, on
 * large shelves, a blurb, plus an optional big rank numeral before it. The instance holds the
 * shared item list and display flags, and a lazy list invokes it once per index. Each entry reads
 * its fields from its JSON object.
 */
package app.fenbevo.useless

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

private class ShelfRowItem(
    private val items: List<JSONObject>,
    private val m: Notebook,
    private val ranked: Boolean,
    private val width: Int,
    private val large: Boolean) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val item = items[index]
        // Keyed on m and item, so the click handler is rebuilt only when the notebook or the entry
        // changes, not on every recomposition.
        val onClick = remember(m, item) { ShelfRowClick(m, item) }
        Row(Modifier.clickable(role = Role.Button, onClick = onClick), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
            // The box is width × 4/3 tall (width 120 gives 160dp), and the numeral sits at its
            // bottom start; index + 1 makes ranks start at 1.
            if (ranked) Box(Modifier.height((width * 4f / 3f).dp), contentAlignment = Alignment.BottomStart) {
                Text(
                    "${index + 1}",
                    color = ink,
                    fontSize = if (large) 108.sp else 84.sp,
                    fontFamily = FontFamily.Serif,
                    fontWeight = FontWeight.Black,
                    lineHeight = if (large) 110.sp else 86.sp,
                )
            }
            Column(Modifier.width(width.dp), Arrangement.spacedBy(4.dp), Alignment.Start) {
                Cover(item, width)
                // A blank title emits no Text at all, so its 5dp top padding is skipped too.
                item.text("title").takeIf { it.isNotBlank() }?.let {
                    Text(
                        item.text("title"),
                        Modifier.padding(top = 5.dp),
                        color = ink,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 21.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
                // optInt yields 0 when "lessons" is missing or not a number, so the line shows "0
                // lessons".
                Meta("${item.optInt("lessons")} lessons")
                // Only large shelves show the blurb, capped at two lines with an ellipsis.
                if (large) Text(
                    item.text("blurb"),
                    color = quiet,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}
