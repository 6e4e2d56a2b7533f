package app.fenbevo.useless

import android.app.TimePickerDialog
import android.content.Context
import android.text.format.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import app.fenbevo.useless.api.Commitment
import app.fenbevo.useless.api.Stamp
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale

/** One box per lesson: read ones filled, the next one outlined bolder, the rest in a lighter line. */
@Composable private fun LessonBoxes(c: Commitment) {
    // List() throws on a negative size, so done above total gives no empty boxes.
    val remaining = (c.total - c.done).coerceAtLeast(0)
    val stamps = c.stamps.filter { it.kind != Stamp.Kind.off }
    // Filled boxes count non-off stamps; then one "next" box and the rest "later". With 3 stamps,
    // total 10 and done 3, that is 3 filled, 1 next and 6 later.
    val boxes = stamps.map { "lesson" } + List(remaining) { if (it == 0) "next" else "later" }
    val inkColor = ink
    // Read here because colorScheme needs composition, and drawBehind runs outside it.
    val outlineVariant = MaterialTheme.colorScheme.outlineVariant
    val read = stringResource(R.string.read_count, c.done, c.total)
    FlowRow(
        Modifier.clearAndSetSemantics { contentDescription = read },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        boxes.forEach { state ->
            Spacer(Modifier
                .size(16.dp)
                .drawBehind {
                    val corner = CornerRadius(4.dp.toPx())
                    // The fill goes down before the outline so the stroke stays on top.
                    if (state == "lesson") drawRoundRect(color = highlight, cornerRadius = corner)
                    drawRoundRect(
                        color = if (state == "later") outlineVariant else inkColor,
                        cornerRadius = corner,
                        style = Stroke(width = if (state == "next") 2.dp.toPx() else 1.5.dp.toPx()),
                    )
                })
        }
    }
}

/** One clock, and it follows how the phone itself shows time: 12- or 24-hour, whichever the user set. */
fun pickTime(ctx: Context, time: String, title: String? = null, onTime: (String) -> Unit) {
    val parts = time.split(':')
    TimePickerDialog(
        ctx, { _, h, m -> onTime("%02d:%02d".format(Locale.ROOT, h, m)) },
        parts.getOrNull(0)?.toIntOrNull() ?: "08:00".substringBefore(':').toInt(),
        parts.getOrNull(1)?.toIntOrNull() ?: 0,
        DateFormat.is24HourFormat(ctx),
    ).apply { title?.let(::setTitle) }.show()
}

/** A stored HH:mm time, shown the way the device shows the time of day. */
fun displayClock(ctx: Context, clock: String): String = runCatching {
    // Fewer than two parts or non-numeric text throws, and the stored string is shown as is.
    val (h, m) = clock.split(':').map { it.toInt() }
    val at = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, h)
        set(Calendar.MINUTE, m)
    }
    DateFormat.getTimeFormat(ctx).format(at.time)
}.getOrDefault(clock)

/** Cover, title, what it is, what you'll read. */
@Composable fun CourseHeader(course: JSONObject) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { Cover(course, 200) }
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Title(text(course, "title"), 34)
        // The name shows only when it differs from the title.
        if (course.getCourseName() != text(course, "title")) Note(course.getCourseName())
        Note(text(course, "blurb"))
    }
}
