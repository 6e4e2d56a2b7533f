/*
 * Renders the daily home screen from one JSON payload: a date header, a title and status note,
 * optional prompts, then one of three bodies chosen in order (returning courses, an empty state,
 * or lesson cards with a streak). Today reads the payload's keys and passes each item to
 * LessonCard, which styles a card from the item's state string. Week draws the streak row.
 * Navigation goes through notebook.go and notebook.tab with screen names as strings. The returning
 * and empty branches return early, so the streak and item cards are only reached when neither
 * applies.
 */
package app.fenbevo.useless

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

@Composable
fun Today(notebook: Notebook, data: JSONObject) {
    val items = rows(data, "items")
    val ready = items.filter { text(it, "state") == "ready" }
    // The isNotEmpty check is needed because all() returns true on an empty list, so an empty day
    // would otherwise read as finished.
    val allDone = items.isNotEmpty() && items.all { text(it, "state") == "done" }
    // A non-null "returning" object switches the screen to returning mode. It takes priority over
    // every other note and body below.
    val lapsed = data.optJSONObject("returning")

    Column {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // "day" must be an ISO local date, and getString throws if the key is absent. The
            // fixed English locale keeps weekday and month abbreviations the same on every device.
            val date = LocalDate.parse(data.getString("day"))
                .format(DateTimeFormatter.ofPattern("EEE, MMM d", Locale.ENGLISH))
            Text(date, color = quiet, fontSize = 13.sp)
            CircleTool(
                stringResource(R.string.notebook_settings),
                "gear",
            ) { notebook.go("Settings") }
        }
        Title(if (allDone) "That’s all for today." else "Today")
        // Branch order decides the note: returning beats empty, empty beats all-done, and all-done
        // beats the waiting message.
        Note(
            when {
                lapsed != null -> "Your courses are where you left them."
                items.isEmpty() -> "Nothing to read yet."
                allDone -> "${items.size} ${if (items.size == 1) "lesson" else "lessons"} read. Nothing else is required of you."
                ready.isEmpty() -> "The rest is still being written. We’ll tell you when it’s here."
                else -> {
                    // Only ready lessons count toward the time, and optInt gives 0 for a missing
                    // "minutes". For example, ready lessons of 5 and 7 minutes give "2 lessons ·
                    // about 12 min".
                    val minutes = ready.sumOf {
                        it.getJSONObject("lesson").optInt("minutes")
                    }
                    "${ready.size} ${if (ready.size == 1) "lesson" else "lessons"} · about $minutes min"
                }
            },
        )
    }

    // Both lookups are optional, so a payload without "me" or "slots" simply hides the keep
    // prompt.
    val slots = data.optJSONObject("me")?.optJSONObject("slots")
    if (slots != null && slots.optBoolean("keepChoiceDue")) {
        Action(stringResource(R.string.notebook_choose_a_course_to_keep)) {
            notebook.go("Keep")
        }
    }

    // The state is keyed on data, so a new payload recomputes it while a dismissal only holds for
    // the current one. Here "me" must exist because getJSONObject throws. Because &&
    // short-circuits, shouldShowWidgetHint is only asked once at least three lessons have been
    // read.
    var showWidgetHint by remember(data) {
        mutableStateOf(
            data.getJSONObject("me").optInt("lessonsRead") >= 3 &&
                notebook.updates.shouldShowWidgetHint(),
        )
    }
    if (showWidgetHint) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(16.dp))
                .padding(14.dp),
        ) {
            Text(stringResource(R.string.widget_hint_title), color = ink, fontWeight = FontWeight.Bold)
            Note(stringResource(R.string.widget_instructions))
            Link(stringResource(R.string.widget_dismiss)) {
                // Dismissal is recorded through updates. The local flag is also cleared so the
                // hint disappears at once, without waiting for the next payload.
                notebook.updates.dismissWidgetHint()
                showWidgetHint = false
            }
        }
    }

    // Returning mode draws one card per lapsed course, each resuming through "Commit" with the
    // course id, then an optional suggestion.
    if (lapsed != null) {
        val hidden = rows(lapsed, "lapsed")
        for (item in hidden) {
            val course = item.getJSONObject("course")
            Column(
                Modifier.quietCard().padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Meta(getCourseName(course))
                Title(text(course, "title"), 22)
                Action(stringResource(R.string.notebook_pick_up_where_you_left_off)) {
                    notebook.go("Commit", text(course, "id"))
                }
            }
        }
        lapsed.optJSONObject("suggestion")?.let {
            Meta(stringResource(R.string.notebook_or_something_new))
            CourseLine(notebook, it)
        }
        // Returning early keeps the empty state, streak and lesson cards off this screen.
        return
    }

    // Empty items means nothing has been started, so the screen only offers browsing and stops
    // there.
    if (items.isEmpty()) {
        Text(
            "Courses you start learning show up here, one lesson a day. Lesson 1 of every published course is open, so have a look around.",
            fontSize = 17.sp,
            color = ink,
            lineHeight = 24.sp,
        )
        Action(stringResource(R.string.notebook_browse_courses)) { notebook.tab("Courses") }
        return
    }

    // Streak is read only after both early returns, so it is required just when items exist, and
    // getJSONObject throws without it.
    val streak = data.getJSONObject("streak")
    // In the all-done layout the large streak comes first, then tomorrow's previews, then the
    // "read today" label, which heads the item cards drawn at the next loop.
    if (allDone) {
        if (streak.optInt("current") > 0) Week(streak, large = true)
        val tomorrow = rows(data, "tomorrow")
        if (tomorrow.isNotEmpty()) {
            Meta(stringResource(R.string.notebook_tomorrow))
            for (item in tomorrow) LessonCard(notebook, item, "tomorrow")
        }
        Meta(stringResource(R.string.notebook_read_today))
    }

    // Each item's own state string picks its card style. The pseudo-state "tomorrow" is only used
    // for the preview list above.
    for (item in items) LessonCard(notebook, item, text(item, "state"))

    if (allDone) {
        OutlinedButton(
            onClick = { notebook.tab("Courses") },
            modifier = Modifier.fillMaxWidth(),
            border = BorderStroke(width = 1.5.dp, color = ink),
        ) {
            Text(stringResource(R.string.notebook_something_new), color = ink, fontWeight = FontWeight.Bold)
        }
        // The request link appears only when the notebook reports email as available.
        if (notebook.emailAvailable) {
            Link(stringResource(R.string.wish_new_action)) { notebook.composeRequest() }
        }
    } else {
        // The compact streak row is shown only for a positive current count, as in the all-done
        // branch.
        if (streak.optInt("current") > 0) Week(streak, large = false)
        // The preview only appears with exactly one item, and only if that lesson is not the
        // course's last. For example, n=3 of 10 shows "Lesson 4", while n=10 of 10 shows nothing.
        items.singleOrNull()?.let {
            val lesson = it.getJSONObject("lesson")
            val next = lesson.optInt("n")
            val last = it.getJSONObject("course").optInt("lessons")
            if (next < last) {
                Rule()
                val at = text(notebook.me, "deliverAt")
                // A blank "deliverAt" leaves just the label, with no separator.
                Meta(stringResource(R.string.notebook_tomorrow) + if (at.isBlank()) "" else " · $at")
                Title("Lesson ${next + 1}", 20)
            }
        }
    }
}

/**
 * This card background and border is shared by the returning-course cards and by done lesson
 * cards.
 */
@Composable
fun Modifier.quietCard(): Modifier = this
    .fillMaxWidth()
    .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
    .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(16.dp))

@Composable
private fun LessonCard(notebook: Notebook, item: JSONObject, state: String) {
    val course = item.getJSONObject("course")
    val lesson = item.getJSONObject("lesson")
    // "done" and "tomorrow" share the compact layout. Any state other than "ready" or "done" falls
    // through to the dashed outline and the waiting note.
    val done = state == "done" || state == "tomorrow"
    val ready = state == "ready"

    val base = when {
        ready -> Modifier.fillMaxWidth().objectCard(MaterialTheme.colorScheme.surface)
        state == "done" -> Modifier.quietCard()
        else -> {
            val border = MaterialTheme.colorScheme.outlineVariant
            // The 1dp inset leaves room for the outer half of the dashed stroke, which is centred
            // on the rounded rectangle's edge.
            Modifier
                .fillMaxWidth()
                .padding(1.dp)
                .drawBehind {
                    // dashed rounded outline
                    drawRoundRect(
                        color = border,
                        cornerRadius = CornerRadius(16.dp.toPx()),
                        style = Stroke(
                            width = 1.5.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx())),
                        ),
                    )
                }
        }
    }

    // Only ready and done cards respond to taps, and they open "Reader" with the lesson id.
    // Tomorrow and pending cards stay inert.
    Row(
        base.clickable(
            enabled = ready || state == "done",
            role = Role.Button,
        ) { notebook.go("Reader", text(lesson, "id")) }
            .padding(if (done) 12.dp else 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = if (done) Alignment.CenterVertically else Alignment.Top,
    ) {
        // Compact cards use a 32 cover and full cards an 84 cover.
        Cover(course, if (done) 32 else 84, !done)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            if (done) {
                // Done and tomorrow cards collapse to one meta line and a muted title.
                Meta(getCourseName(course) + " · LESSON ${lesson.optInt("n")}")
                Text(text(lesson, "title"), fontSize = 15.sp, color = quiet)
            } else {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) {
                        Meta("LESSON ${lesson.optInt("n")} OF ${course.optInt("lessons")}")
                    }
                    if (ready) {
                        Text(
                            "${lesson.optInt("minutes")} min",
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                Title(text(lesson, "title"), 20)
                if (ready) {
                    // The fact line is skipped when it is blank or missing.
                    text(lesson, "fact").takeIf { !it.isBlank() }?.let { Note(it) }
                } else {
                    Note(stringResource(R.string.notebook_we_ll_tell_you_when_it_s_here))
                }
            }
        }
        // The check mark marks lessons already read, so it is drawn for "done" only, not for
        // "tomorrow".
        if (state == "done") {
            // round check mark in the highlight colour
            Box(
                Modifier
                    .size(21.dp)
                    .background(highlight, CircleShape)
                    .border(1.dp, objectInk, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text("✓", color = objectInk, fontSize = 13.sp)
            }
        }
        // Tomorrow previews get a trailing label instead of the check.
        if (state == "tomorrow") Meta("Tomorrow")
    }
}

/**
 * In large mode Week renders a tinted card with a count headline and a day letter under each dot.
 * In small mode it renders only the dots with a trailing count note.
 */
@Composable
fun Week(streak: JSONObject, large: Boolean) {
    val count = streak.optInt("current")

    val modifier = if (large) {
        Modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(16.dp))
            .padding(16.dp)
    } else {
        Modifier.fillMaxWidth()
    }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (large) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically) {
                Title("$count ${if (count == 1) "day" else "days"}", 31)
                Meta(stringResource(R.string.notebook_in_a_row))
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            // Each week entry gets one dot, filled with the highlight only when its state is
            // "read".
            for (item in rows(streak, "week")) {
                val read = text(item, "state") == "read"
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Spacer(
                        Modifier
                            .size(if (large) 23.dp else 13.dp)
                            .background(if (read) highlight else Color.Transparent, CircleShape)
                            .border(1.5.dp, if (read) objectInk else MaterialTheme.colorScheme.outlineVariant, CircleShape),
                    )
                    // The letter is the first character of the English enum name, so MONDAY
                    // becomes "M". Each "day" must parse as an ISO date.
                    if (large) Meta(LocalDate.parse(text(item, "day")).dayOfWeek.name.take(1))
                }
            }
            // The plural rule matches the large headline, so a count of 1 gives "1 day in a row"
            // and 4 gives "4 days in a row".
            if (!large) Note("$count ${if (count != 1) "days" else "day"} in a row")
        }
    }
}
