package app.fenbevo.useless

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** A small "i" mark: a ring, a dot and a short stem, all in [color]. */
@Composable
private fun InfoMark(color: Color) {
    Canvas(Modifier.size(17.dp)) {
        val width = size.width
        val half = width / 2f
        // The stroke straddles its radius, so half of its 1.5dp width lies outside it; insetting
        // by 0.8dp keeps the ring within the 17dp canvas instead of clipped at the edges.
        drawCircle(color, radius = half - 0.8.dp.toPx(), style = Stroke(1.5.dp.toPx()))
        drawCircle(color, radius = 1.1.dp.toPx(), center = Offset(half, 0.3f * width))
        // The stem starts at 45% of the height, below the dot at 30%, leaving a gap between them.
        drawLine(
            color,
            start = Offset(half, 0.45f * width),
            end = Offset(half, width * 0.72f),
            strokeWidth = 1.7.dp.toPx(),
            cap = StrokeCap.Round,
        )
    }
}

/**
 * One course row: cover, title and a short text, followed by a rule. Without
 * [select] a tap opens the course page. A blank [detail] shows the course's own
 * title and blurb with a larger cover.
 */
@Composable
fun CourseLine(m: Notebook, c: JSONObject, detail: String = "", select: (() -> Unit)? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button) {
                // A supplied select replaces navigation entirely; the course page opens only when
                // it is null.
                if (select != null) select() else m.go("Course", text(c, "id"))
            }
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Cover(c, if (detail.isBlank()) 86 else 54)
        Column(Modifier.weight(1f)) {
            Title(if (detail.isBlank()) text(c, "title") else c.courseName, 18)
            Text(
                text = detail.ifBlank { text(c, "blurb") },
                color = quiet,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
            )
        }
        Text("\u203a", color = quiet, fontSize = 20.sp)
    }
    // The rule sits outside the Row, so it is not part of the tap target.
    Rule()
}
