/*
 * Renders the course screens of the notebook: browsing shelves and home rows, the user's own
 * course groups, one course's page, the start-learning sheet and the receipt shown after a lesson.
 * Each screen reads its data from server JSON objects and branches on `notebook.screen.name` and
 * `notebook.screen.id`. Typed models such as `Commitment`, `CommitTerms` and `WishedBy` are
 * decoded with `Api.json` inside `remember` blocks keyed on the raw object, so decoding runs again
 * only when that object changes, and a decode failure turns into null. User actions go back
 * through `Notebook` methods (`go`, `tab`, `commit`, `setSaved`, `ask`, `composeRequest`), which
 * change which screen and data get rendered next. The time helpers near the end keep delivery
 * times as zero-padded "HH:mm" strings and apply an 08:00 floor for long lessons.
 */
package app.fenbevo.useless

import android.app.TimePickerDialog
import android.content.Context
import android.text.format.DateFormat
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.fenbevo.useless.api.Api
import app.fenbevo.useless.api.CommitTerms
import app.fenbevo.useless.api.Commitment
import app.fenbevo.useless.api.HomeRow
import app.fenbevo.useless.api.decodeOrNull
import app.fenbevo.useless.api.Stamp
import app.fenbevo.useless.api.WishedBy
import java.time.LocalDate
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import org.json.JSONObject

/**
 * Maps each group key of the "Mine" payload to its heading resource. `mapOf` keeps insertion
 * order, so this order is also the order of the sections and of the summary line in `Browse`.
 */
val myCourseGroups = mapOf(
    "wished" to R.string.wish_wished,
    "requested" to R.string.group_requested,
    "running" to R.string.group_learning,
    "saved" to R.string.group_saved,
    "kept" to R.string.state_finished,
    "stopped" to R.string.state_stopped
)

/**
 * Groups whose rows are plain course bookmarks rather than progress records. `Browse` draws them
 * as a removable grid, and `isBookmarked` checks a row's "bookmark" value against this set.
 */
val bookmarkGroups = setOf("wished", "requested", "saved")

/**
 * Adds "stopped" to the bookmark groups, so stopped progress rows on the Mine screen also get the
 * remove control, while "running" and "kept" rows do not.
 */
val removableGroups = bookmarkGroups + "stopped"

// Rows with a "bookmark" group count as bookmarked when that group is a bookmark group;
// older rows only carry a "saved" flag.
fun JSONObject.isBookmarked(): Boolean =
    if (has("bookmark")) text("bookmark") in bookmarkGroups else optBoolean("saved")

/**
 * Draws the "Shelf", "Keep" and "Mine" screens from one catalog or "mine" payload. Any other
 * screen name draws nothing here.
 */
@Composable
fun Browse(notebook: Notebook, data: JSONObject) {
    val screen = notebook.screen
    // Course lookup by id, rebuilt only when `data` changes. If two courses share an id,
    // `associateBy` keeps the last one.
    val courses = remember(data) { data.rows("courses").associateBy { it.text("id") } }

    when (screen.name) {
        "Shelf" -> {
            // A blank id means the category index. The early `return` leaves the composable, so no
            // course grid follows the list.
            if (screen.id.isBlank()) {
                Title(stringResource(R.string.notebook_categories))
                Column {
                    data.rows("shelves").forEach { CategoryRow(notebook, it) }
                }
                return
            }
            // An id such as "row/abc" names the home row whose key is "abc". Any other id is
            // treated as a shelf id.
            val home = if (screen.id.startsWith("row/")) {
                homeRows(notebook, data).firstOrNull { it.key == screen.id.removePrefix("row/") }
            } else {
                null
            }
            // Shelves are searched only when no home row matched, so a home row wins over a shelf
            // with the same id.
            val shelf = if (home == null) {
                data.rows("shelves").firstOrNull { it.text("id") == screen.id }
            } else {
                null
            }
            // Heading fallback: the home row's title, then the shelf's translated title, then the
            // generic "courses" string.
            Title(
                home?.title(courses)
                    ?: shelf?.text("title")?.let { catalogLabel(it) }
                    ?: stringResource(R.string.notebook_courses)
            )
            // Ids that are not in `courses` are dropped, so both the count and the grid show only
            // the courses that resolve.
            val matches = (home?.courseIds ?: shelf?.strings("courseIds").orEmpty())
                .mapNotNull { courses[it] }
            // The count follows `matches.size`, after unresolved ids were removed.
            Text(
                stringResource(R.string.courses_count, matches.size),
                color = quiet,
                fontSize = 15.sp,
                modifier = Modifier.padding(top = 0.dp)
            )
            // Rank numbers appear only for home rows flagged `ranked`. Shelf pages show blurbs but
            // never ranks.
            CourseGrid(notebook, matches, ranked = home?.ranked == true, blurbs = true)
        }

        "Keep", "Mine" -> {
            // "Keep" is a picker over running courses only. Its cards open the course directly and
            // carry no remove control.
            val intake = screen.name == "Keep"
            Title(
                stringResource(
                    if (intake) R.string.choose_keep else R.string.notebook_your_courses
                )
            )
            // On Mine, every group in `myCourseGroups` is shown, in map order.
            val groups = if (intake) listOf("running") else myCourseGroups.keys
            // Builds a one-line summary of the non-empty groups, joined by " · ". When every group
            // is empty, `ifBlank` turns the text into null and no note is shown.
            if (!intake) {
                groups
                    .filter { data.rows(it).isNotEmpty() }
                    .map {
                        val total = data.rows(it).size
                        val label = stringResource(myCourseGroups.getValue(it)).lowercase()
                        stringResource(R.string.group_count, total, label)
                    }
                    .joinToString(" · ")
                    .ifBlank { null }
                    ?.let { Note(it) }
            }
            groups.forEach { group ->
                val groupRows = data.rows(group)
                if (groupRows.isNotEmpty()) {
                    // Each non-empty group gets an uppercased heading. Empty groups are skipped
                    // entirely.
                    Meta(stringResource(myCourseGroups.getValue(group)).uppercase())
                    // Bookmark groups hold plain courses, so they reuse the grid. The other groups
                    // hold progress records and are drawn as one card per row.
                    if (group in bookmarkGroups) {
                        CourseGrid(notebook, groupRows, ranked = false, removable = true)
                    } else {
                        groupRows.forEach { item ->
                            val course = item.optJSONObject("course") ?: item
                            val raw = item.optJSONObject("commitment")
                            // A missing or undecodable commitment gives null, and the card then
                            // falls back to a plain cover-and-title row.
                            val plan = remember(raw) {
                                raw?.let {
                                    runCatching { Api.json.decodeFromString<Commitment>(it.toString()) }.getOrNull()
                                }
                            }
                            // The card body is built once and then given different outer modifiers
                            // below, depending on whether the screen is Keep or Mine.
                            val content: @Composable (Modifier) -> Unit = { modifier ->
                                if (plan != null) {
                                    ProgressCard(plan, modifier, course)
                                } else {
                                    Row(
                                        modifier.quietCard().padding(12.dp),
                                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        Cover(course, 52, false)
                                        CardTitle(course.text("title"), Modifier.weight(1f))
                                    }
                                }
                            }
                            // On Keep the whole card is one button that opens the course. On Mine,
                            // `CourseTileLink` provides the click and, for removable groups, the
                            // close control.
                            if (intake) {
                                content(
                                    Modifier
                                        .fillMaxWidth()
                                        .clickable(role = Role.Button) { openCourse(notebook, course) }
                                )
                            } else {
                                CourseTileLink(notebook, course, removable = group in removableGroups) {
                                    content(Modifier.fillMaxWidth())
                                }
                            }
                        }
                    }
                }
            }
            // Shown only when every listed group is empty. On Keep that means no running course.
            if (groups.none { data.rows(it).isNotEmpty() }) {
                Note(stringResource(R.string.mine_empty))
                Action(stringResource(R.string.wish_explore)) { notebook.tab("Courses") }
            }
        }
    }
}

// Lays courses out two per row; a lone course in the last row is padded with a spacer
// so it keeps half the width.
@Composable
private fun CourseGrid(
    m: Notebook,
    courses: List<JSONObject>,
    ranked: Boolean,
    removable: Boolean = false,
    blurbs: Boolean = false,
) {
    // Pairs courses into rows: five courses give rows of 2, 2 and 1.
    val rows = courses.chunked(2)
    rows.forEachIndexed { rowIndex, row ->
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            row.forEachIndexed { columnIndex, course ->
                BoxWithConstraints(Modifier.weight(1f)) {
                    // The cell's measured width in dp, passed as the cover width so each cover
                    // fills its half of the row.
                    val coverWidth = maxWidth.value.toInt()
                    CourseTileLink(m, course, removable) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(5.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Cover(course, coverWidth)
                            // Rank counts across rows: row index 1, column 1 gives 1*2+1+1 = 4.
                            if (ranked) Meta(stringResource(R.string.rank, rowIndex * 2 + columnIndex + 1))
                            Text(
                                course.text("title"),
                                color = ink,
                                fontWeight = FontWeight.Bold,
                                fontSize = 15.sp,
                            )
                            // A course without a "lessons" field shows 0, because `optInt`
                            // defaults to 0.
                            Meta(stringResource(R.string.lesson_count, course.optInt("lessons")))
                            if (blurbs && course.text("blurb").isNotBlank()) {
                                Text(
                                    course.text("blurb"),
                                    color = quiet,
                                    fontSize = 13.sp,
                                    lineHeight = 18.sp,
                                    maxLines = 3,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
            // Takes the empty second weight so a single course stays half-width instead of
            // stretching across the row.
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}

// Progress card for a commitment: an optional dimmed cover, the lesson count, the title and, while active, the lesson boxes.
@Composable
fun ProgressCard(cm: Commitment, modifier: Modifier = Modifier, cover: JSONObject? = null) {
    // `total` and `done` come straight from the commitment. The branches below assume active,
    // finished and stopped are the only cases.
    val total = cm.total
    val done = cm.done
    // A commitment that is neither active nor finished gets the dimmed card style.
    Row(
        modifier.quietCard(!cm.isActive && !cm.isFinished).padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The cover is faded to 55% in the same stopped case as the card style.
        if (cover != null) Box(Modifier.alpha(if (!cm.isActive && !cm.isFinished) .55f else 1f)) {
            Cover(cover, 52, false)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            val progress = when {
                // While active, shows the next lesson number capped at the total: done 2 of 5
                // gives "3 of 5", and done 5 of 5 stays "5 of 5".
                cm.isActive -> stringResource(R.string.lesson_of, minOf(total, done + 1), total)
                cm.isFinished -> stringResource(R.string.finished_lessons, total)
                else -> stringResource(R.string.stopped_at, done, total)
            }
            Meta(progress)
            if (cover != null) CardTitle(cover.text("title"))
            // Lesson boxes appear only for active commitments. Finished and stopped cards show
            // only the text line.
            if (cm.isActive) Box(Modifier.padding(top = 2.dp)) { LessonBoxes(cm) }
        }
    }
}

/** One box per lesson: read ones filled, the next one outlined bolder, the rest in a lighter line. */
@Composable private fun LessonBoxes(c: Commitment) {
    // Clamped at zero so a `done` above `total` never asks `List` for a negative size.
    val remaining = (c.total - c.done).coerceAtLeast(0)
    // Filled boxes count the stamps that are not `off`, not `done`. For example, 3 stamps with one
    // off, plus total 6 and done 2, give 2 filled boxes, then 4 outlined ones, the first marked
    // "next".
    val stamps = c.stamps.filter { it.kind != Stamp.Kind.off }
    val boxes = stamps.map { "lesson" } + List(remaining) { if (it == 0) "next" else "later" }
    val inkColor = ink
    val outlineVariant = MaterialTheme.colorScheme.outlineVariant
    // The box row is announced as this one read-count string instead of as individual boxes.
    val read = stringResource(R.string.read_count, c.done, c.total)
    // `clearAndSetSemantics` drops the children's semantics, so screen readers hear only `read`.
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
                    // Read lessons get a filled square first, and the outline is then drawn over
                    // it. Every box gets an outline.
                    if (state == "lesson") drawRoundRect(color = highlight, cornerRadius = corner)
                    // "later" boxes use the lighter outline color. "next" and "lesson" use ink,
                    // and "next" has a 2dp stroke instead of 1.5dp.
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
    // Starts the dialog at the stored time. An unparseable hour falls back to `defaultClock`'s
    // hour and an unparseable minute to 0.
    val parts = time.split(':')
    // The callback re-formats the pick with `Locale.ROOT`, so the digits stay ASCII and
    // zero-padded, e.g. 7:05 becomes "07:05".
    TimePickerDialog(
        ctx, { _, h, m -> onTime("%02d:%02d".format(Locale.ROOT, h, m)) },
        parts.getOrNull(0)?.toIntOrNull() ?: defaultClock.substringBefore(':').toInt(),
        parts.getOrNull(1)?.toIntOrNull() ?: 0,
        DateFormat.is24HourFormat(ctx),
    ).apply { title?.let(::setTitle) }.show()
}

/** A stored HH:mm time, shown the way the device shows the time of day. */
fun displayClock(ctx: Context, clock: String): String = runCatching {
    // Any failure, such as a missing minute or non-numeric text, is caught by `runCatching`, and
    // the input string is returned unchanged.
    val (h, m) = clock.split(':').map { it.toInt() }
    // Uses today's date with the stored hour and minute. Only the time part is formatted.
    val at = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, h)
        set(Calendar.MINUTE, m)
    }
    DateFormat.getTimeFormat(ctx).format(at.time)
}.getOrDefault(clock)

/** Cover, title, what it is, what you'll read. */
@Composable fun CourseHeader(course: JSONObject) {
    // Centers a 200-wide cover above the text column.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { Cover(course, 200) }
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Title(course.text("title"), 34)
        // The course name is shown only when it differs from the title, to avoid printing the same
        // line twice.
        if (course.courseName != course.text("title")) Note(course.courseName)
        Note(course.text("blurb"))
    }
}

// Picks what to show for the current notebook screen from the course and its lesson data.
@Composable
fun CourseScreens(notebook: Notebook, d: JSONObject) {
    // Without a "course" object, none of these screens draws anything.
    val course = d.optJSONObject("course") ?: return
    val courseId = course.text("id")
    when (notebook.screen.name) {
        "Course" -> CoursePage(notebook, d, course)
        "Commit" -> {
            // The whole payload is decoded as `CommitTerms`. If decoding fails, the Commit screen
            // stays empty.
            val terms = remember(d) { runCatching { Api.json.decodeFromString(CommitTerms.serializer(), d.toString()) }.getOrNull() }
            terms?.let { StartSheet(notebook, it) }
        }
        "Receipt" -> {
            // The receipt needs a "lesson" object. `getJSONObject` throws when it is missing,
            // unlike the `opt` lookups below.
            val lesson = d.getJSONObject("lesson")
            val finished = d.optJSONObject("finished")
            val invite = d.optBoolean("invite")
            val status = d.text("syncStatus")
            Meta(stringResource(R.string.lesson_of, lesson.optInt("n"), course.optInt("lessons")))
            // Title priority: a not-counted sync first, then course finished, then the invite
            // (first read), otherwise a plain read.
            Title(when {
                status == "notCounted" -> stringResource(R.string.lesson_not_counted)
                finished != null -> stringResource(R.string.finished)
                invite -> stringResource(R.string.first_read)
                else -> stringResource(R.string.read_done)
            })
            // A "pending" sync changes only the note, not the title.
            Note(when {
                status == "notCounted" -> stringResource(R.string.lesson_not_counted_detail)
                status == "pending" -> stringResource(R.string.lesson_sync_pending)
                finished != null -> stringResource(R.string.all_lessons, finished.optInt("lessons"))
                // For an invite, the note counts the lessons still locked after this one: a
                // 10-lesson course gives 9.
                invite -> stringResource(R.string.locked_summary, course.optInt("lessons") - 1)
                else -> stringResource(R.string.read_summary)
            })
            // The streak week and the "tomorrow" line belong to an existing commitment, so they
            // are hidden on an invite read.
            if (d.optJSONObject("commitment") != null) {
                d.optJSONObject("today")?.optJSONObject("streak")?.let { Week(it, false) }
                if (finished == null) {
                    d.optJSONObject("tomorrow")?.let { tomorrow ->
                        Note(stringResource(R.string.lesson_tomorrow, tomorrow.getJSONObject("lesson").optInt("n")))
                    }
                }
            }
            // The suggestions heading names the shelf of the first suggestion only, looked up in
            // the notebook's catalog. An unknown shelf gives the generic "more like this".
            finished?.rows("suggestions")?.takeIf { it.isNotEmpty() }?.let { suggestions ->
                val shelf = notebook.catalog.rows("shelves").firstOrNull { it.text("id") == suggestions.first().text("shelf") }?.text("title")?.let { catalogLabel(it).uppercase() }
                Meta(if (shelf == null) stringResource(R.string.more_like_this) else stringResource(R.string.more_category, shelf))
                ShelfRow(notebook, suggestions)
            }
            if (finished != null) PenLink(stringResource(R.string.wish_something_else), click = { notebook.composeRequest(from = "course") })
            val next = d.optJSONObject("next")
            val nextTitle = next?.let { stringResource(R.string.next_lesson_of, it.getJSONObject("course").text("title"), it.getJSONObject("lesson").optInt("n")) }
            // Ends in an explicit `Unit` so the lambda is `() -> Unit` whatever `go` returns, and
            // does nothing when there is no next lesson.
            val readNext = {
                next?.let {
                    notebook.go("Reader", it.getJSONObject("lesson").text("id"))
                }
                Unit
            }
            when {
                // Button priority: certificate after finishing, start learning after an invite,
                // then read next, otherwise done for today.
                finished != null -> {
                    Action(stringResource(R.string.notebook_see_your_certificate), click = { notebook.go("Certificate", courseId) })
                    nextTitle?.let { Quiet(it, click = readNext) }
                        ?: Quiet(stringResource(R.string.notebook_done_for_today), click = { notebook.tab("Today") })
                }
                invite -> {
                    Action(stringResource(R.string.notebook_start_learning), click = { notebook.go("Commit", courseId) })
                    Quiet(stringResource(R.string.notebook_keep_browsing), click = { notebook.tab("Courses") })
                }
                nextTitle != null -> {
                    Text(nextTitle, color = quiet, fontSize = 13.sp)
                    Action(stringResource(R.string.read_next_one), click = readNext)
                    Quiet(stringResource(R.string.enough_for_today), click = { notebook.tab("Today") })
                }
                else -> Action(stringResource(R.string.notebook_done_for_today), click = { notebook.tab("Today") })
            }
        }
        "Certificate" -> CertificateScreen(notebook, d)
        else -> Unit
    }
}

// The CoursePage composable, which lays out a course's cover, title, blurb, feedback,
// progress and lesson list.
@Composable
private fun CoursePage(notebook: Notebook, enrolment: JSONObject, course: JSONObject) {
    val id = course.text("id")
    val draft = enrolment.optJSONObject("draft")
    val commitment = enrolment.optJSONObject("commitment")
    // Only the status "active" counts. Finished, stopped or missing commitments all leave `active`
    // false.
    val active = commitment?.text("status") == "active"
    val outline = enrolment.rows("outline")

    Column(Modifier.fillMaxWidth()) {
        Box(
            Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 18.dp),
            contentAlignment = Alignment.Center,
        ) { Cover(course, width = 200) }

        Title(course.text("title"), 30)
        if (course.courseName != course.text("title"))
            Text(
                course.courseName, color = quiet, fontSize = 15.sp,
                fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 2.dp),
            )
        Text(
            course.text("blurb"), color = quiet, fontSize = 17.sp, lineHeight = 24.sp,
            modifier = Modifier.padding(top = 6.dp),
        )
        if (draft == null) {
            // Unparseable wishedBy data is treated as absent.
            val wishedBy = remember(enrolment) {
                enrolment.optJSONObject("wishedBy")?.let {
                    runCatching { Api.json.decodeFromString(WishedBy.serializer(), it.toString()) }.getOrNull()
                }
            }
            wishedBy?.let { WishedByLine(notebook, id, it) }
        }

        // A course that is still a draft, and not being actively learned, shows only the draft
        // card. `return@Column` skips the pace line, progress, outline, feedback, flag and AI
        // note.
        if (draft != null && !active) {
            DraftCard(notebook, id, draft.optBoolean("requested"), Modifier.padding(top = 18.dp))
            return@Column
        }

        Box(Modifier.padding(top = 10.dp)) {
            Meta(stringResource(R.string.course_pace, course.optInt("lessons"), course.optInt("minutes")))
        }
        // The progress card appears only when the commitment decodes.
        val progress = remember(commitment) {
            commitment?.let {
                runCatching { Api.json.decodeFromString(Commitment.serializer(), it.toString()) }.getOrNull()
            }
        }
        progress?.let { ProgressCard(it, Modifier.padding(top = 18.dp)) }
        // The main call to action is chosen by `CourseAction` from the status and the lesson
        // states.
        Column(
            Modifier.padding(top = 18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) { CourseAction(notebook, enrolment, id, commitment, outline) }

        if (outline.isNotEmpty()) Column(Modifier.padding(top = 22.dp)) {
            for (row in outline) {
                val lesson = row.getJSONObject("lesson")
                val state = row.text("state")
                // Done lessons stay open for re-reading.
                val open = state in setOf("open", "done")
                // Locked lessons stay tappable once the course is no longer active, and coursePageOpen
                // then receives open as false.
                val past = state == "locked" && !active
                // A rule goes above every row, and the one after the loop closes the list.
                Rule()
                Row(
                    Modifier.fillMaxWidth()
                        .clickable(
                            enabled = open || past, role = Role.Button,
                            onClick = { coursePageOpen(open, notebook, lesson, id) },
                        )
                        .padding(vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "${lesson.optInt("n")}", color = MaterialTheme.colorScheme.primary,
                        fontSize = 12.sp, fontWeight = FontWeight.Medium,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier.widthIn(min = 22.dp),
                    )
                    Text(
                        lesson.text("title"),
                        color = if (state == "locked") quiet else ink,
                        fontSize = 15.sp, lineHeight = 20.sp, modifier = Modifier.weight(1f),
                    )
                    // Only open lessons get the primary color on their state label.
                    Text(
                        courseStateLabel(state),
                        color = if (state == "open") MaterialTheme.colorScheme.primary else quiet,
                        fontSize = 12.sp, fontFamily = FontFamily.Monospace, letterSpacing = 0.5.sp,
                    )
                }
            }
            Rule()
        }

        // Reached only when there is no draft or the course is active. The feedback card appears
        // only without a draft.
        if (draft == null) Column(
            Modifier.padding(top = 18.dp).noteCard()
                .padding(start = 14.dp, top = 14.dp, end = 14.dp, bottom = 2.dp)
        ) {
            Text(
                stringResource(R.string.feedback_title), color = ink, fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                stringResource(R.string.feedback_detail),
                color = quiet, fontSize = 15.sp, lineHeight = 21.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                PenLink(stringResource(R.string.feedback_outline), click = { coursePageOutline(notebook, id) })
                PenLink(stringResource(R.string.feedback_another), click = { coursePageAnother(notebook, id) })
            }
        }
        // Only the three listed flags add a notice. Any other value, including none, adds nothing.
        when (course.text("flag")) {
            "health" -> R.string.flag_health
            "finance" -> R.string.flag_finance
            "legal" -> R.string.flag_legal
            else -> null
        }?.let {
            Text(
                stringResource(it), color = ink, fontSize = 13.sp, lineHeight = 18.sp,
                modifier = Modifier.padding(top = 18.dp).noteCard().padding(12.dp),
            )
        }
        Text(
            stringResource(R.string.ai_written), color = quiet, fontSize = 13.sp,
            lineHeight = 18.sp, modifier = Modifier.padding(top = 18.dp),
        )
    }
}

// Opens the lesson in the reader, or the commit screen for the course.
private fun coursePageOpen(openReader: Boolean, notebook: Notebook, lesson: JSONObject, courseId: String) {
    if (openReader) notebook.go("Reader", lesson.text("id"))
    else notebook.go("Commit", courseId)
}

/**
 * Starts a request about this course's outline, tagged as coming from the course page.
 */
private fun coursePageOutline(notebook: Notebook, courseId: String) {
    notebook.composeRequest(about = obj("kind" to "outline", "courseId" to courseId), from = "course")
}

/**
 * Same as the outline request but of kind "another", asking for a different course.
 */
private fun coursePageAnother(notebook: Notebook, courseId: String) {
    notebook.composeRequest(about = obj("kind" to "another", "courseId" to courseId), from = "course")
}

// Picks the action for a course from its progress status and lesson states.
@Composable
private fun CourseAction(
    notebook: Notebook,
    enrolment: JSONObject,
    courseId: String,
    commitment: JSONObject?,
    outline: List<JSONObject>,
) {
    val status = commitment?.text("status")
    // Either ended status counts as completed for the certificate button.
    val ended = status == "finished" || status == "kept"
    // An empty lesson list never counts as finished, so a course with no lessons falls through to
    // the other branches.
    val finished = outline.isNotEmpty() && outline.all { it.text("state") == "done" }

    // Completion by status or by lesson states shows only the certificate button, and the `return`
    // skips every other action.
    if (ended || finished) {
        Action(
            stringResource(R.string.notebook_your_certificate),
            click = remember(notebook, courseId) { { notebook.go("Certificate", courseId) } },
        )
        return
    }

    // An active course offers today's lesson, or else tells when the next one comes.
    if (status == "active") {
        val today = outline.firstOrNull {
            // Lesson 1 counts as today's lesson only when commitment has startN 1; otherwise the
            // first open lesson past 1 is chosen. Status "active" came from commitment, so
            // commitment is non-null here.
            it.text("state") == "open" && (it.getJSONObject("lesson").optInt("n") > 1 || commitment!!.optInt("startN") == 1)
        }
        if (today != null) {
            val lesson = today.getJSONObject("lesson")
            Action(
                stringResource(R.string.read_lesson_n, lesson.optInt("n")),
                click = remember(notebook, lesson) { { notebook.go("Reader", lesson.text("id")) } },
            )
        } else {
            // With no open lesson, the first "tomorrow" or "pending" row becomes a text line. If
            // there is neither, the active course shows no action.
            outline.firstOrNull { it.text("state") in setOf("tomorrow", "pending") }?.let {
                val n = it.getJSONObject("lesson").optInt("n")
                val label = if (it.text("state") == "tomorrow")
                    stringResource(R.string.lesson_tomorrow, n)
                else
                    stringResource(R.string.lesson_writing, n)
                Text(
                    label,
                    color = quiet,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // Keeps the start or continue button below from also appearing for active courses.
        return
    }

    // Any commitment record, whatever its status, switches the label to continue, as does an earlier
    // commit.
    val startedBefore = enrolment.optBoolean("committedBefore") || commitment != null
    Action(
        stringResource(if (startedBefore) R.string.continue_learning else R.string.notebook_start_learning),
        click = remember(notebook, courseId) { { notebook.go("Commit", courseId) } },
    )
    // Only the outline's first row is checked, so lesson 1 must be both first and open.
    val first = outline.firstOrNull()
    if (first?.text("state") == "open" && first.getJSONObject("lesson").optInt("n") == 1) {
        // Offer to read lesson 1 when it is the first open lesson.
        val lesson = first.getJSONObject("lesson")
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            val actionLabel = stringResource(R.string.notebook_read_lesson_1_first)
            // Remembered per notebook and lesson so the click lambda is not rebuilt on every
            // recomposition.
            val onPenClick = remember(notebook, lesson) { { notebook.go("Reader", lesson.text("id")) } }
            PenLink(actionLabel, click = onPenClick)
        }
    }
}

// Note card for a missing draft: shows either the requested-draft message or a button to request one.
@Composable
private fun DraftCard(
    notebook: Notebook,
    text: String,
    requested: Boolean,
    modifier: Modifier,
) {
    // The `text` argument is handed to `notebook.ask`. `CoursePage` passes the course id here.
    Column(modifier.noteCard().padding(16.dp)) {
        if (requested) {
            CardTitle(stringResource(R.string.draft_requested))
            Text(
                stringResource(R.string.draft_requested_detail),
                color = quiet,
                fontSize = 15.sp,
                lineHeight = 21.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        } else {
            CardTitle(stringResource(R.string.not_written))
            Text(
                stringResource(R.string.draft_detail),
                color = quiet,
                fontSize = 15.sp,
                lineHeight = 21.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
            // The tag marks the request button for UI tests. The button is disabled while the
            // notebook is busy.
            Box(Modifier.padding(top = 14.dp).testTag("course.ask"), contentAlignment = Alignment.TopStart) {
                Action(
                    label = stringResource(R.string.draft_request),
                    enabled = !notebook.busy,
                    click = { notebook.ask(text) },
                )
            }
        }
    }
}

/**
 * The start-learning sheet: commitment terms, a changeable delivery time and a start button that
 * commits and then plays the stamp motion.
 */
@Composable
private fun StartSheet(notebook: Notebook, t: CommitTerms) {
    val context = LocalContext.current
    val feedback = LocalHapticFeedback.current
    // Holds the animation state. `shown` flips the sheet into its started look, and `thud` drives
    // the vertical shake of the whole column.
    val motion = remember { StampMotion() }
    val scope = rememberCoroutineScope()
    // The notebook's "day" string, or the device date in ISO form, which is compared with
    // `startsOn` below.
    val day = notebook.today.text("day").ifBlank { LocalDate.now().toString() }
    Column(Modifier.fillMaxWidth().graphicsLayer { translationY = motion.thud.value.dp.toPx() }, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Surface(
            modifier = Modifier.offset(x = (-6).dp),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) { CircleTool(stringResource(R.string.notebook_close), symbol = "close") { if (!notebook.busy) notebook.back() } }
        Box(Modifier.fillMaxWidth()) {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Meta(stringResource(R.string.start_learning_label))
                Title(t.course.title, 32)
            }
            // The stamp is drawn over the title's top-end corner only after the motion has
            // started.
            if (motion.shown) StartStamp(day, motion, Modifier.align(Alignment.TopEnd).offset(x = 6.dp, y = (-4).dp))
        }
        // Survives configuration changes. A blank server time falls back to `defaultClock`.
        var deliverAt by rememberSaveable { mutableStateOf(t.deliverAt.ifBlank { defaultClock }) }
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
            Rule()
            // When starting past lesson 1, the count is worded as lessons left instead of a total.
            TermRow(stringResource(R.string.lessons)) { Value(if (t.startN > 1) stringResource(R.string.lessons_left, t.lessons) else stringResource(R.string.lessons_total, t.lessons)) }
            TermRow(stringResource(R.string.starts)) {
                // Starts today only when `startsOn` matches `day` exactly. Any other date is
                // worded as tomorrow.
                Value(if (t.startsOn == day) stringResource(R.string.starts_today, t.startN) else stringResource(R.string.starts_tomorrow, t.startN))
            }
            // The day estimate uses the lesson count as both plural selector and value, one day
            // per lesson.
            TermRow(stringResource(R.string.takes)) { Value(pluralStringResource(R.plurals.about_days, t.lessons, t.lessons)) }
            TermRow(stringResource(R.string.arrives)) {
                ArrivesValue(context, deliverAt) { deliverAt = it }
            }
            // The per-day amount is shown only when more than one lesson arrives daily.
            if (t.dailyLessons > 1) {
                TermRow(stringResource(R.string.each_day)) {
                    Value(stringResource(R.string.each_day_amount, t.dailyLessons, t.dailyMinutes))
                }
            }
        }
        // The certificate preview is shown only when nothing blocks starting.
        if (t.blocked == null) t.certificate?.let { CertificatePeek(it) }
        when (t.blocked) {
            null -> {
                val label = if (motion.shown) "\u2713 " + stringResource(R.string.started) else stringResource(R.string.start)
                // Stays enabled after starting so the "started" label does not look disabled. The
                // launch below ignores taps in that state.
                Action(label, enabled = !notebook.busy || motion.shown) {
                    scope.launch {
                        // Checked again inside the coroutine, since busy or shown may change
                        // between the tap and the launch.
                        if (notebook.busy || motion.shown) return@launch
                        feedback.performHapticFeedback(HapticFeedbackType.VirtualKey)
                        // The composition's frame clock, taken from the scope's context so the
                        // motion can be timed by frames. It is null if the context has none.
                        val frames = scope.coroutineContext[MonotonicFrameClock.Key]
                        // The chosen delivery time goes to the commit, and the motion is played
                        // from the callback given to it.
                        notebook.commit(deliverAt) {
                            playMotionWithClock(frames, motion, context, feedback)
                        }
                    }
                }
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { Note(stringResource(R.string.notebook_you_can_stop_whenever_you_like)) }
                // A "read first" shortcut, offered only for a fresh start at lesson 1. It closes
                // the sheet and opens the reader on the id "<courseId>_1".
                if (t.startN == 1 && !motion.shown) Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    PenLink(stringResource(R.string.read_first_not_sure)) { notebook.back(); notebook.go("Reader", "${t.course.id}_1") }
                }
            }
            else -> {
                // "cooldown" shows the next allowed commit date, or an empty string when none is
                // given. Any unknown block reason reads as already learning.
                Note(
                    when (t.blocked) {
                        "slots" -> stringResource(R.string.no_slots)
                        "cooldown" -> stringResource(R.string.cooldown, t.me.slots.nextCommitOn ?: "")
                        else -> stringResource(R.string.already_learning)
                    }
                )
                if (t.blocked == "slots") Link(stringResource(R.string.notebook_view_plus)) { notebook.go("Plus", "slots") }
            }
        }
    }
}

@Composable
private fun TermRow(label: String, content: @Composable () -> Unit) {
    // Rows are at least 44dp tall, with a rule drawn along their bottom edge.
    Box(Modifier.fillMaxWidth().heightIn(min = 44.dp).padding(vertical = 6.dp), contentAlignment = Alignment.CenterStart) {
        Column(verticalArrangement = Arrangement.Center) {
            Text(label, style = MaterialTheme.papersurf.meta, color = inkFaint)
            content()
        }
        Box(Modifier.align(Alignment.BottomCenter)) { Rule() }
    }
}

@Composable
private fun ArrivesValue(context: Context, at: String, onChange: (String) -> Unit) {
    // Recomputed only when the context or the stored time changes.
    val value = remember(context, at) { shownTime(context, at) }
    Text(
        text = if (value.endsWith(" *")) "$value (${stringResource(R.string.from_8am)})" else value,
        style = MaterialTheme.papersurf.title.copy(fontSize = 17.sp),
        color = inkSoft,
    )
    Text(stringResource(R.string.long_lessons_arrive_in, suffixTime(context, at)), style = MaterialTheme.papersurf.caption, color = inkFaint)
    val is24Hour = DateFormat.is24HourFormat(context)
    val saved = stringResource(R.string.saved)
    // The dialog opens at the stored time, or at 8:00 when it cannot be read.
    val initialTime = remember(context, at) { decode(at) }
    PenLink(stringResource(R.string.change_time)) {
        // Stores the pick as zero-padded "HH:mm", e.g. 7 and 5 give "07:05", which the string
        // comparisons with `longLessonsFrom` rely on.
        TimePickerDialog(context, { _, hour, minute ->
            val hh = hour.toString().padStart(2, '0')
            onChange("$hh:${minute.toString().padStart(2, '0')}")
            toast(context, saved)
        }, initialTime.first, initialTime.second, is24Hour).show()
    }
}

@Composable
private fun Value(text: String) {
    Text(text, color = ink, fontWeight = FontWeight.SemiBold)
}

/** Text styles of the notebook's paper: the Meta line, a card title and a caption. */
object PaperSurf {
    /**
     * Monospace with wide letter spacing, matching the `Meta` lines.
     */
    val meta = TextStyle(fontSize = 12.sp, fontFamily = FontFamily.Monospace, letterSpacing = 0.5.sp)
    val title = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Bold, lineHeight = 22.sp)
    val caption = TextStyle(fontSize = 13.sp, lineHeight = 18.sp)
}

/**
 * Every theme returns the same `PaperSurf` object, so these styles do not change with the color
 * scheme.
 */
val MaterialTheme.papersurf: PaperSurf get() = PaperSurf

/**
 * Softer ink for secondary values, taken from the theme's onSurface color.
 */
val inkSoft: Color @Composable get() = MaterialTheme.colorScheme.onSurface

/**
 * The faintest ink, used for labels and captions.
 */
val inkFaint: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

/** Long lessons are not delivered before this time of day. */
private const val longLessonsFrom = "08:00"

/** The delivery time as the device shows it, marked " *" when it is earlier than long lessons arrive. */
private fun shownTime(ctx: Context, at: String): String =
    displayClock(ctx, at) + if (at < longLessonsFrom) " *" else ""

/** When long lessons arrive: at the delivery time, but not before 8 am. */
private fun suffixTime(ctx: Context, at: String): String = displayClock(ctx, maxOf(at, longLessonsFrom))

/** The (hour, minute) of a stored HH:mm time; an unreadable one gives 8:00. */
private fun decode(at: String): Pair<Int, Int> {
    // Missing or non-numeric parts default separately: "x:15" gives (8, 15), and "9" gives (9, 0).
    val parts = at.split(':')
    return (parts.getOrNull(0)?.toIntOrNull() ?: 8) to (parts.getOrNull(1)?.toIntOrNull() ?: 0)
}

/** Confirms a change with a short toast. */
private fun toast(ctx: Context, text: String) = Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()

/**
 * The catalog's rows, led by the personal rows /me/home gave for the catalog's language. A catalog
 * row with the key of a personal row is left out.
 */
fun homeRows(notebook: Notebook, catalog: JSONObject): List<HomeRow> {
    val personal = notebook.home?.takeIf { it.first == catalog.text("lang") }?.second?.rows.orEmpty()
    // `distinctBy` keeps the first row per key, and personal rows come first, so they override
    // catalog rows with the same key.
    return (personal + catalog.rows("rows").mapNotNull { it.decodeOrNull<HomeRow>() }).distinctBy { it.key }
}

/** A row's heading in the interface language; a row without a label is named after the course it is about. */
@Composable
fun HomeRow.title(courses: Map<String, JSONObject>): String =
    label.ifBlank { about?.let { courses[it.courseId]?.courseName }.orEmpty() }.let { catalogLabel(it) }

/**
 * Opens the course page, keyed by the course's id.
 */
fun openCourse(notebook: Notebook, course: JSONObject) = notebook.go("Course", course.text("id"))

/**
 * A course tile that opens the course. In a removable group it also carries a control that takes
 * the course out of your courses.
 */
@Composable
fun CourseTileLink(notebook: Notebook, course: JSONObject, removable: Boolean, content: @Composable () -> Unit) {
    // The whole tile opens the course. The remove control is drawn over its top-end corner.
    Box(Modifier.clickable(role = Role.Button) { openCourse(notebook, course) }) {
        content()
        if (removable) Box(Modifier.align(Alignment.TopEnd)) {
            // Unsaves the course by id, and does nothing while the notebook is busy.
            CircleTool(stringResource(R.string.remove_from_your_courses), "close") {
                if (!notebook.busy) notebook.setSaved(course.text("id"), false)
            }
        }
    }
}

/** Writing a wish needs an email sign-in, which the friends build offers only when the account allows it. */
val Notebook.emailAvailable: Boolean
    get() = !BuildConfig.FRIENDS || me.optBoolean("friendsEmailEnabled")
