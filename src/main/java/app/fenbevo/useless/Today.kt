/*
 * Renders the Today screen from a JSON payload: a date header, a title and a status note, an
 * optional keep-choice action and a dismissible widget hint, then one of three bodies. The bodies
 * are cards for lapsed courses plus a suggestion, an empty-state prompt to browse courses, or the
 * day's lesson cards with the streak. Today reads the payload's "items", "returning", "me",
 * "streak" and "tomorrow" entries and hands each item to LessonCard, which picks its surface and
 * layout from the item's state string. LessonProgress draws the segmented bar the cards use, and
 * Week draws the streak dots in a large or compact form. Early returns in Today keep the returning
 * and empty branches from reaching the streak and lesson cards.
 */
package app.fenbevo.useless

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import org.json.JSONObject

@Composable
fun Today(m: Notebook, d: JSONObject) {
    val items = d.rows("items")
    val ready = items.filter { it.text("state") == "ready" }
    // isNotEmpty is required because all() is true on an empty list; without it a day with no
    // items would count as finished. A single item in any state other than "done" makes this
    // false.
    val allRead = items.isNotEmpty() && items.all { it.text("state") == "done" }
    val returning = d.optJSONObject("returning")

    Column {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // getString throws if "day" is missing, and LocalDate.parse expects ISO form such as
            // 2024-03-05; the display pattern comes from a string resource and uses the first
            // configured locale.
            val day = LocalDate.parse(d.getString("day"))
            Text(
                day.format(DateTimeFormatter.ofPattern(stringResource(R.string.date_today), LocalConfiguration.current.locales[0])),
                color = quiet,
                fontSize = 13.sp,
            )
        }
        Title(if (allRead) stringResource(R.string.today_done) else stringResource(R.string.notebook_today))
        Note(
            when {
                returning != null -> stringResource(R.string.courses_wait)
                items.isEmpty() -> stringResource(R.string.today_empty)
                allRead -> pluralStringResource(R.plurals.today_lessons_read, items.size, items.size)
                ready.isEmpty() -> stringResource(R.string.writing)
                else -> {
                    // optInt yields 0 when "minutes" is absent, so such lessons add nothing to the
                    // total; getJSONObject throws if "lesson" is missing.
                    val minutes = ready.sumOf { it.getJSONObject("lesson").optInt("minutes") }
                    pluralStringResource(R.plurals.today_lessons_due, ready.size, ready.size, minutes)
                }
            }
        )
    }

    // Any missing object in this null-propagating chain gives null, and the comparison with true
    // then hides the action.
    if (d.optJSONObject("me")?.optJSONObject("slots")?.optBoolean("keepChoiceDue") == true) {
        Action(stringResource(R.string.notebook_choose_a_course_to_keep)) { m.go("Keep") }
    }

    // Keyed on d, so the flag is computed once per payload and recomputed when a new one arrives.
    // Unlike the chain above, "me" is required here because getJSONObject throws without it. The
    // && means shouldShowWidgetHint is called only once at least 3 lessons are read.
    val showHint = remember(d) {
        mutableStateOf(
            d.getJSONObject("me").optInt("lessonsRead") >= 3 &&
                m.updates.shouldShowWidgetHint()
        )
    }
    if (showHint.value) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(16.dp))
                .padding(14.dp)
        ) {
            Text(stringResource(R.string.widget_hint_title), color = ink, fontWeight = FontWeight.Bold)
            Note(stringResource(R.string.widget_instructions))
            // The dismissal is passed to m.updates and the local state is cleared, so the hint
            // disappears at once without waiting for a new payload.
            Link(stringResource(R.string.widget_dismiss)) {
                m.updates.dismissWidgetHint()
                showHint.value = false
            }
        }
    }

    // This branch always ends Today with a return, so lesson cards, streak and the empty prompt
    // never show while a returning object is present.
    if (returning != null) {
        returning.rows("lapsed").forEach { entry ->
            val course = entry.getJSONObject("course")
            val commitment = entry.optJSONObject("commitment")
            Column(
                Modifier.quietCard().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    commitment?.let {
                        val total = it.optInt("total")
                        // The shown lesson is the next one, capped at the total: done 4 of 5 gives
                        // 5 of 5, and done 5 of 5 still gives 5 of 5. Without a commitment no meta
                        // line is drawn.
                        Meta(stringResource(R.string.lesson_of, minOf(it.optInt("done") + 1, total), total))
                    }
                    CardTitle(course.text("title"))
                }
                Action(stringResource(R.string.notebook_pick_up_where_you_left_off)) { m.go("Commit", course.text("id")) }
            }
        }

        // Without a suggestion the function returns right after the lapsed cards, so the "or
        // something new" heading is never shown alone.
        val suggestion = returning.optJSONObject("suggestion") ?: return
        Text(stringResource(R.string.or_something_new), color = quiet, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 14.dp))
        Column(
            Modifier.fillMaxWidth().objectCard(highlight).clickable(role = Role.Button) {
                m.go("Course", suggestion.text("id"))
            }.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            CardTitle(suggestion.text("title"), color = objectInk)
            Text(suggestion.text("blurb"), color = objectInk, fontSize = 13.sp, lineHeight = 18.sp)
        }
        return
    }

    // Reached only without a returning object; an empty list shows the prompt and stops before
    // reading "streak".
    if (items.isEmpty()) {
        Text(stringResource(R.string.today_explore), color = ink, fontSize = 17.sp, lineHeight = 24.sp)
        Action(stringResource(R.string.notebook_browse_courses)) { m.tab("Courses") }
        return
    }

    val streak = d.getJSONObject("streak")
    // Course id -> number of the lesson coming tomorrow, shown on finished cards.
    val tomorrow = remember(d) {
        // associate keeps the last pair when two rows share a course id.
        d.rows("tomorrow").associate {
            it.getJSONObject("course").text("id") to it.getJSONObject("lesson").optInt("n")
        }
    }
    // When everything is read, the large streak block goes above the cards. Otherwise a compact
    // one goes below them, in both cases only when current is positive.
    if (allRead) {
        if (streak.optInt("current") > 0) Week(streak, large = true)
        val upcoming = d.rows("tomorrow")
        if (upcoming.isNotEmpty()) {
            Meta(stringResource(R.string.notebook_tomorrow))
            for (item in upcoming) LessonCard(m, item, "tomorrow")
        }
        Meta(stringResource(R.string.notebook_read_today))
    }
    for (item in items) {
        val state = item.text("state")
        LessonCard(
            m, item, state,
            next = if (state == "done") tomorrow[item.getJSONObject("course").text("id")] else null,
        )
    }
    if (allRead) {
        OutlinedButton(onClick = { m.tab("Courses") }, Modifier.fillMaxWidth(), border = BorderStroke(1.5.dp, ink)) {
            Text(stringResource(R.string.notebook_browse_courses))
        }
        if (m.emailAvailable) {
            Link(stringResource(R.string.wish_new_action)) {
                m.composeRequest(from = "today")
            }
        }
    } else {
        if (streak.optInt("current") > 0) Week(streak, large = false)
        items.singleOrNull()?.let {
            val lesson = it.getJSONObject("lesson")
            val next = lesson.optInt("n")
            val last = it.getJSONObject("course").optInt("lessons")
            // The next-lesson preview shows only when this is the sole item and not the course's
            // last lesson. For n=4 of 10 it shows "Lesson 5". A missing "n" reads as 0 and gives
            // "Lesson 1".
            if (next < last) {
                Rule()
                val at = m.me.text("deliverAt")
                // A blank delivery time leaves the heading without the " · time" suffix.
                Meta(stringResource(R.string.notebook_tomorrow) + if (at.isBlank()) "" else " · $at")
                Title("Lesson ${next + 1}", 20)
            }
        }
    }
}

@Composable
fun Modifier.quietCard(dashed: Boolean = false): Modifier {
    val shape = RoundedCornerShape(16.dp)
    val color = MaterialTheme.colorScheme.outlineVariant
    val base = fillMaxWidth().background(MaterialTheme.colorScheme.surface, shape)
    return if (dashed) base.drawBehind {
        drawRoundRect(
            color, cornerRadius = CornerRadius(16.dp.toPx()),
            style = Stroke(width = 1.5.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx()))),
        )
    } else base.border(1.dp, color, shape)
}

/**
 * Lays out one lesson by state. "ready" gets an object-card surface, a large cover, the minutes
 * and the fact. "done" gets a quiet card, a small cover, a compact progress line, a check mark and
 * an optional tomorrow line. "tomorrow" shares the compact done layout under a dashed outline.
 * Any other state gets a dashed outline and a note that the lesson is coming. Only the first two
 * open the Reader with the lesson id on click.
 */
@Composable
private fun LessonCard(notebook: Notebook, item: JSONObject, state: String, next: Int? = null) {
    val course = item.getJSONObject("course")
    val lesson = item.getJSONObject("lesson")
    val finished = state == "done"
    val ready = state == "ready"
    // "tomorrow" shares the compact done layout (small cover, 12dp padding, centred row) but is
    // not clickable; only "ready" and "done" open the reader.
    val compact = finished || state == "tomorrow"
    val n = lesson.optInt("n")
    val lessons = course.optInt("lessons")

    val surface = Modifier
        .fillMaxWidth()
    val withSurface = when {
        ready -> surface.objectCard(MaterialTheme.colorScheme.surface)
        finished -> Modifier.quietCard()
        else -> {
            // Lessons not yet available get a dashed outline.
            val color = MaterialTheme.colorScheme.outlineVariant
            // A Stroke is centered on the rectangle's edge, so half of the 1.5dp line lies outside
            // the drawn bounds; the 1dp padding keeps that half inside the card's own space.
            surface.padding(1.dp).drawBehind {
                drawRoundRect(
                    color, cornerRadius = CornerRadius(16.dp.toPx()),
                    style = Stroke(
                        width = 1.5.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx())),
                    ),
                )
            }
        }
    }
    // The same value pads the content after the click modifier, so finished cards are slightly
    // tighter.
    val spacing = if (compact) 12.dp else 14.dp

    Row(
        withSurface.clickable(enabled = ready || finished, role = Role.Button) {
            notebook.go("Reader", lesson.text("id"))
        }.padding(spacing),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = if (compact) Alignment.CenterVertically else Alignment.Top,
    ) {
        Cover(course, if (compact) 32 else 84, showsName = !compact)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            if (compact) {
                // A finished card passes n as the read count, so the bar shows the lesson just
                // read as filled and marks no segment as today.
                Meta(stringResource(R.string.course_lesson, course.courseName, n))
                Text(lesson.text("title"), color = quiet, fontSize = 15.sp)
                if (finished) LessonProgress(
                    n, lessons, Modifier.padding(vertical = 3.dp),
                )
                if (next != null) {
                    // The visible line and the spoken description come from different strings;
                    // semantics replaces what accessibility services read for this text.
                    val a11y = stringResource(R.string.lesson_tomorrow, next)
                    Text(
                        stringResource(R.string.lesson_tomorrow_line, next),
                        modifier = Modifier.semantics { contentDescription = a11y },
                        color = ink, fontSize = 12.sp, fontFamily = FontFamily.Monospace, letterSpacing = 0.5.sp,
                    )
                }
            } else {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        Meta(stringResource(R.string.lesson_of, n, lessons))
                    }
                    if (ready) Text(stringResource(R.string.minutes, lesson.optInt("minutes")), color = MaterialTheme.colorScheme.primary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                Title(lesson.text("title"), size = 20)
                if (ready) {
                    // takeIf drops blank facts, so no empty note is drawn.
                    lesson.text("fact").takeIf(String::isNotBlank)?.let { Note(it) }
                } else {
                    Note(stringResource(R.string.notebook_we_ll_tell_you_when_it_s_here))
                }
                // An unfinished card counts n-1 lessons as read and marks segment n as today: n=3
                // of 10 fills segments 1 and 2 and draws segment 3 with a thicker ink outline.
                LessonProgress(
                    n - 1, lessons, Modifier.padding(top = 4.dp),
                    today = n,
                )
            }
        }
        if (finished) {
            Box(
                Modifier.size(21.dp).background(highlight, CircleShape).border(1.dp, objectInk, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text("✓", color = objectInk, fontSize = 13.sp)
            }
        }
        if (state == "tomorrow") Meta(stringResource(R.string.notebook_tomorrow))
    }
}

/**
 * Draws one rounded segment per lesson on a 7dp-high canvas. coerceAtLeast(1) keeps a total of 0
 * from dividing by zero, and the spoken count clamps read into 0..total so values out of range
 * still read sensibly.
 */
@Composable
fun LessonProgress(read: Int, total: Int, modifier: Modifier = Modifier, today: Int? = null) {
    val segments = total.coerceAtLeast(1)
    val ink = ink
    val outline = MaterialTheme.colorScheme.outlineVariant
    val a11y = stringResource(R.string.read_count, read.coerceIn(0, total), total)
    Canvas(modifier.fillMaxWidth().height(7.dp).clearAndSetSemantics { contentDescription = a11y }) {
        // One segment per lesson: read ones are filled, today's gets a thicker outline.
        val gap = if (segments > 20) 1.5.dp.toPx() else 2.5.dp.toPx()
        // The width is clamped to 3dp..22dp. At density 1 on a 300px canvas with 10 segments, (300
        // − 9 × 2.5) / 10 = 27.75 becomes 22, leaving empty space on the right.
        val width = ((size.width - gap * (segments - 1)) / segments).coerceIn(3.dp.toPx(), 22.dp.toPx())
        val radius = CornerRadius(1.5.dp.toPx())
        for (index in 0 until segments) {
            val x = index * (width + gap)
            // The 3dp minimum can make many segments overflow; drawing stops at the first segment
            // that would pass the right edge by more than half a pixel.
            if (x + width > size.width + 0.5f) break
            // today is 1-based while index starts at 0.
            val isToday = today == index + 1
            val stroke = if (isToday) 1.5.dp.toPx() else 1.dp.toPx()
            // Insetting by half the stroke keeps the centered outline inside the segment's
            // rectangle.
            val inset = stroke / 2
            // The fill is drawn first so the outline paints over its edge.
            if (index + 1 <= read) {
                drawRoundRect(highlight, topLeft = Offset(x, 0f), size = Size(width, size.height), cornerRadius = radius)
            }
            drawRoundRect(
                color = if (index + 1 <= read || isToday) ink else outline,
                topLeft = Offset(x + inset, inset),
                size = Size(width - stroke, size.height - stroke),
                cornerRadius = radius,
                style = Stroke(stroke),
            )
        }
    }
}

/**
 * Shows one dot per entry in "week", filled when its state is "read". The large form sits in a
 * tinted box with the run length as a title and narrow weekday letters under each dot. The compact
 * form puts a plural note at the end of the dot row.
 */
@Composable
fun Week(streak: JSONObject, large: Boolean) {
    val current = streak.optInt("current")
    val shape = RoundedCornerShape(16.dp)
    Column(
        Modifier.let { if (large) it.fillMaxWidth().background(MaterialTheme.colorScheme.secondaryContainer, shape).padding(16.dp) else it.fillMaxWidth() },
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (large) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                val runLabel = pluralStringResource(R.plurals.streak_days, current, current)
                Title(runLabel, size = 31)
                Meta(stringResource(R.string.notebook_in_a_row))
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            streak.rows("week").forEach { day ->
                val read = day.text("state") == "read"
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Spacer(
                        Modifier.size(if (large) 23.dp else 13.dp).background(
                            if (read) highlight else Color.Transparent, CircleShape,
                        ).border(1.5.dp, if (read) objectInk else MaterialTheme.colorScheme.outlineVariant, CircleShape)
                    )
                    // The letter comes from the parsed ISO date in the first configured locale,
                    // using the narrow style.
                    if (large) Meta(LocalDate.parse(day.text("day")).dayOfWeek.getDisplayName(TextStyle.NARROW, LocalConfiguration.current.locales[0]))
                }
            }
            if (!large) Note(pluralStringResource(R.plurals.streak_in_row, current, current))
        }
    }
}
