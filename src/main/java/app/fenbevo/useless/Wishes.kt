/*
 * Renders the wish screens: an inbox of the user's wishes and asked courses, a card per wish, a
 * detail page with its event history, and a four-dot progress track. Every view reads plain
 * JSONObject rows, and the status string is the single switch that picks track marks, labels and
 * explanatory copy. WishList builds WishCard for each request, while WishDetail shows one request;
 * both use WishStatus, which chooses a text pill or the track, and RelatedCourse, which links to
 * the course. Navigation goes through the Notebook's go and composeRequest calls.
 */
package app.fenbevo.useless

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import java.time.LocalDate
import java.time.format.DateTimeFormatter

// Localised label for a wish status; unknown statuses are shown as they are.
@Composable
fun wishStatus(status: String): String = when (status) {
    "checking" -> stringResource(R.string.wish_status_checking)
    "queued" -> stringResource(R.string.wish_status_granted)
    "review" -> stringResource(R.string.wish_status_review)
    "ready" -> stringResource(R.string.wish_status_ready)
    "declined" -> stringResource(R.string.wish_status_declined)
    "exists" -> stringResource(R.string.wish_status_exists)
    else -> status
}

/**
 * The wish state track: four dots on a dashed rail. Filled dots are done steps, the
 * blue ringed dot is the current step, dashed circles are later steps.
 */
@Composable
fun WishTrack(status: String, ground: Color = MaterialTheme.colorScheme.background) {
    // Always exactly four marks, one per entry in steps, because the label row indexes track by
    // the same position; review and checking share a layout, and unknown statuses start at the
    // first dot.
    val track = when (status) {
        "checking" -> listOf(Mark.Done, Mark.Now, Mark.Later, Mark.Later)
        "review" -> listOf(Mark.Done, Mark.Now, Mark.Later, Mark.Later)
        "queued" -> listOf(Mark.Done, Mark.Done, Mark.Now, Mark.Later)
        "ready" -> listOf(Mark.Done, Mark.Done, Mark.Done, Mark.Done)
        "declined" -> listOf(Mark.Done, Mark.No, Mark.Later, Mark.Later)
        "exists" -> listOf(Mark.Done, Mark.Skip, Mark.Skip, Mark.Done)
        else -> listOf(Mark.Now, Mark.Later, Mark.Later, Mark.Later)
    }
    // This text replaces all child semantics below, so a screen reader hears one sentence instead
    // of four step labels.
    val summary = when (status) {
        "checking" -> stringResource(R.string.wish_track_checking)
        "review" -> stringResource(R.string.wish_track_checking)
        "queued" -> stringResource(R.string.wish_track_queued)
        "ready" -> stringResource(R.string.wish_track_ready)
        "declined" -> stringResource(R.string.wish_track_declined)
        "exists" -> stringResource(R.string.wish_track_exists)
        else -> stringResource(R.string.wish_track_start)
    }
    val ink = ink
    val quiet = quiet
    val gold = wishYellow
    val blue = wishBlue
    // Colours are read here because the Canvas draw lambda is not a composable context and cannot
    // read MaterialTheme itself.
    val red = MaterialTheme.colorScheme.error
    // Converting dp to sp fixes the labels at 9 dp whatever the user's font scale, so they cannot
    // outgrow the four equal columns.
    val labelSize = with(LocalDensity.current) { 9.dp.toSp() }
    Box(Modifier.fillMaxWidth().clearAndSetSemantics { contentDescription = summary }) {
        Canvas(Modifier.fillMaxWidth().height(16.dp)) {
            val stroke = 1.5.dp.toPx()
            val radius = 6.dp.toPx()
            // Dashes are 3 dp on and 3 dp off, shared by the grey rail and the outlines of later
            // dots.
            val dash = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 3.dp.toPx()))
            // Dot centres sit at 1/8, 3/8, 5/8 and 7/8 of the width, the middles of the four
            // weight(1f) label boxes below; on a 320 px canvas that gives 40, 120, 200 and 280.
            fun dot(i: Int) = Offset(size.width * (2 * i + 1) / 8f, center.y)
            drawLine(quiet, dot(0), dot(3), stroke, pathEffect = dash)
            // The solid part runs to the last mark that is not Later, e.g. index 1 for checking
            // and 3 for ready; for the default start layout it is index 0, a zero-length line.
            drawLine(ink, dot(0), dot(track.indexOfLast { it != Mark.Later }), stroke)
            track.forEachIndexed { i, mark ->
                val c = dot(i)
                when (mark) {
                    Mark.Done -> {
                        drawCircle(gold, radius, c)
                        drawCircle(ink, radius, c, style = Stroke(stroke))
                    }
                    Mark.Now -> {
                        // Filling with the ground colour first hides the rail behind the ring;
                        // ground must match whatever the track is drawn on.
                        drawCircle(ground, radius, c)
                        drawCircle(blue, radius, c, style = Stroke(2.dp.toPx()))
                        drawCircle(blue, radius * 0.45f, c)
                    }
                    Mark.Later -> {
                        drawCircle(ground, radius, c)
                        drawCircle(quiet, radius, c, style = Stroke(stroke, pathEffect = dash))
                    }
                    // A red dot with an X whose arms reach 2.5 dp from the centre in each
                    // diagonal, drawn in the ground colour.
                    Mark.No -> {
                        drawCircle(red, radius, c)
                        val a = 2.5.dp.toPx()
                        drawLine(ground, c - Offset(a, a), c + Offset(a, a), stroke)
                        drawLine(ground, c - Offset(a, -a), c + Offset(a, -a), stroke)
                    }
                    // Nothing is drawn, so the rail runs straight through skipped steps, and their
                    // labels are hidden too.
                    Mark.Skip -> {}
                }
            }
        }
        // The caption shares the canvas's 16 dp line box at the top, so it sits on the rail, and
        // its ground-coloured background covers the rail between the skipped dots.
        if (status == "exists") {
            Text(
                stringResource(R.string.wish_already_written),
                Modifier.align(Alignment.TopCenter).background(ground).padding(horizontal = 5.dp),
                color = quiet, fontSize = labelSize, fontWeight = FontWeight.Bold,
                lineHeight = with(LocalDensity.current) { 16.dp.toSp() },
                maxLines = 1,
            )
        }
        // The 19 dp top padding clears the 16 dp canvas with a 3 dp gap.
        Row(Modifier.fillMaxWidth().padding(top = 19.dp)) {
            steps.forEachIndexed { i, res ->
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    if (track[i] != Mark.Skip) {
                        Text(
                            stringResource(res),
                            color = when (track[i]) {
                                Mark.Now -> blue
                                Mark.Later -> quiet
                                Mark.No -> red
                                else -> ink
                            },
                            fontSize = labelSize,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 0.sp,
                            // A fixed line box keeps localized labels on the shared rail.
                            lineHeight = labelSize * 1.25f,
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The pattern comes from resources, so each language chooses its own short date layout.
 */
@Composable
private fun shortDate(raw: String): String {
    // Falls back to the raw text when it isn't an ISO date.
    val pattern = stringResource(R.string.date_short)
    // Only the first locale in the configuration list is used for month and day names.
    val locale = LocalConfiguration.current.locales[0]
    val formatter = DateTimeFormatter.ofPattern(pattern, locale)
    // LocalDate.parse accepts only ISO yyyy-MM-dd; any parse failure is caught and the raw text is
    // returned.
    return runCatching { LocalDate.parse(raw).format(formatter) }.getOrDefault(raw)
}

/**
 * One line of copy for a wish: queued uses the date of the last queued event, or a generic
 * sentence when there is none; declined joins the copy and the server message, dropping blanks so
 * an empty message adds no trailing space.
 */
@Composable
private fun summary(r: JSONObject): String = when (r.text("status")) {
    "checking" -> stringResource(R.string.wish_in_line_since, shortDate(r.text("createdOn")))
    "queued" -> r.rows("events").lastOrNull { it.text("status") == "queued" }
        ?.let { stringResource(R.string.wish_granted_on, shortDate(it.text("on"))) }
        ?: stringResource(R.string.wish_queued_copy)
    "review" -> stringResource(R.string.wish_review_copy)
    "ready" -> stringResource(R.string.wish_ready_open)
    "declined" -> listOf(stringResource(R.string.wish_declined_copy), r.text("message"))
        .filter { it.isNotBlank() }.joinToString(" ")
    "exists" -> stringResource(R.string.wish_exists_copy)
    else -> r.text("message")
}

/**
 * Wishes about an outline get a bordered text pill, and all others get the full track.
 */
@Composable
private fun WishStatus(r: JSONObject, ground: Color) {
    if (r.optJSONObject("about")?.text("kind") == "outline") Text(
        wishStatus(r.text("status")),
        // A stable outlined pill for both inbox cards and the detail header.
        Modifier.border(1.dp, quiet, RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 3.dp),
        color = ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
    ) else WishTrack(r.text("status"), ground)
}

/**
 * The course title falls back to the course id when no title is given.
 */
@Composable
private fun aboutLabel(a: JSONObject): String {
    val kind = a.text("kind")
    val fallback = a.text("courseId")
    val title = a.text("courseTitle", fallback)
    return stringResource(
        if (kind == "outline") R.string.wish_about_outline else R.string.wish_about_another,
        title,
    )
}

/**
 * Clipping before the background rounds the fill, and the border is drawn on top at 47% opacity.
 */
@Composable
private fun wishCard(modifier: Modifier, ground: Color): Modifier = modifier.fillMaxWidth()
    .clip(RoundedCornerShape(15.dp))
    .background(ground)
    .border(1.dp, quiet.copy(.47f), RoundedCornerShape(15.dp))

/**
 * Draws nothing when the wish has no course id; tapping opens the Course screen for that id.
 */
@Composable
private fun RelatedCourse(m: Notebook, r: JSONObject, ground: Color) {
    val id = r.text("courseId")
    if (id.isEmpty()) return
    // When the course is not in the catalog, the row shows no cover and uses the wish's own
    // courseTitle, or a generic label when that is blank.
    val course = m.catalog.rows("courses").find { it.text("id") == id }
    Row(
        wishCard(Modifier, ground).clickable(role = Role.Button) { m.go("Course", id) }
            .heightIn(min = 48.dp).padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (course != null) Cover(course, 44)
        Text(
            course?.text("title") ?: r.text("courseTitle")
                .ifBlank { stringResource(R.string.wish_view_course) },
            Modifier.weight(1f),
            color = ink,
            fontWeight = FontWeight.Bold,
        )
        Text(
            stringResource(R.string.wish_open_course),
            color = wishBlue,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun WishCard(m: Notebook, r: JSONObject) {
    // Cards use wishSurface, and the same colour is passed to WishStatus so the track's masking
    // circles blend with the card.
    Column(wishCard(Modifier, wishSurface)) {
        // Only this top row opens the Request screen, so taps on the related course below go to
        // the course instead.
        Row(
            Modifier.fillMaxWidth().clickable(role = Role.Button) { m.go("Request", r.text("id")) }
                .padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(9.dp)) {
                r.optJSONObject("about")?.let { Meta(aboutLabel(it)) }
                Text(
                    r.text("text"),
                    color = ink,
                    fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    maxLines = 3, overflow = TextOverflow.Ellipsis,
                )
                WishStatus(r, wishSurface)
                Note(summary(r))
            }
            // The chevron is cleared from semantics because the row's button role already tells
            // the reader it is tappable.
            Text("›", Modifier.clearAndSetSemantics {}, color = quiet, fontSize = 23.sp)
        }
        // Wishes that ended at a course link to it from inside the card.
        if (!r.isNull("courseId") && r.text("status") in setOf("ready", "exists", "declined")) {
            Box(Modifier.padding(start = 12.dp, end = 12.dp, bottom = 12.dp)) {
                // The inner link uses the theme background so it stands out against the
                // wishSurface card.
                RelatedCourse(m, r, MaterialTheme.colorScheme.background)
            }
        }
    }
}

/** Static example topics in English or Chinese; tapping one hands it to [pick]. */
@Composable
fun WishIdeas(english: Boolean, pick: (String) -> Unit) {
    val ideas = if (english) listOf("The economics of bubble tea", "How perfume is made", "How subway maps are drawn")
    else listOf("奶茶经济学", "香水是怎么调出来的", "地铁线路图是怎么画的")
    // FlowRow wraps the pills onto further lines when they do not fit one row.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for (idea in ideas) Box(
            // The visible pill stays compact; the touch target is at least 44 dp tall.
            Modifier.padding(vertical = 3.dp).clip(RoundedCornerShape(50))
                .clickable(role = Role.Button) { pick(idea) }
                .heightIn(min = 44.dp)
                .border(1.dp, ink, RoundedCornerShape(50))
                .padding(horizontal = 13.dp, vertical = 7.dp),
            contentAlignment = Alignment.Center,
        ) { Text(idea, color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
    }
}

@Composable
fun WishList(m: Notebook, d: JSONObject) {
    // The screen counts as empty only when there are neither requests nor asks; the intro, steps
    // and example ideas show only then, and the guide link only otherwise.
    val requests = d.rows("requests")
    val asks = d.rows("asks")
    val empty = requests.isEmpty() && asks.isEmpty()
    // Any language code starting with "en" picks English ideas and steps; everything else falls
    // back to the Chinese set.
    val english = m.me.text("lang").startsWith("en")
    Title(stringResource(R.string.wish_title))
    if (empty) {
        Note(stringResource(R.string.wish_intro))
        WishSteps(english)
    }
    // The one front door for a new wish.
    Action(stringResource(R.string.wish_new_action)) { m.composeRequest(from = "wishes") }
    if (!empty) Link(stringResource(R.string.wish_guide_link)) { m.go("WishGuide") }
    if (requests.isNotEmpty()) {
        Meta(stringResource(R.string.wish_your_wishes))
        for (r in requests) WishCard(m, r)
    }
    // Plus members and free users get different notes.
    Note(if (m.me.text("plan") == "plus") stringResource(R.string.wish_free)
    else stringResource(R.string.wish_free_plus))
    // A picked idea opens the composer prefilled, marked as coming from "example".
    if (empty) WishIdeas(english) { pick -> m.composeRequest(pick, from = "example") }
    if (asks.isNotEmpty()) {
        Meta(stringResource(R.string.wish_asked_courses))
        for (r in asks) Box(
            wishCard(Modifier, wishSurface).padding(horizontal = 9.dp), contentAlignment = Alignment.TopStart
        ) {
            // Each ask must carry a course object, since getJSONObject throws a JSONException when
            // it is missing; optBoolean treats a missing ready flag as false.
            val course = r.getJSONObject("course")
            CourseLine(
                m, course,
                if (r.optBoolean("ready")) stringResource(R.string.wish_ready_open)
                else stringResource(R.string.wish_asked_pending_friends)
            )
        }
    }
}

@Composable
fun WishDetail(m: Notebook, r: JSONObject) {
    // The thanks block appears only for the user's own wishes, those with no about object, once
    // queued or ready; its last argument is true until the wish is ready.
    if (r.isNull("about") && r.text("status") in setOf("queued", "ready")) {
        RequestThanks(m, r.text("id"), r.text("status") != "ready")
    }
    Meta(r.optJSONObject("about")?.let { aboutLabel(it) }
        ?: stringResource(R.string.wish_detail_title))
    Title(r.text("text"), 29)
    WishStatus(r, MaterialTheme.colorScheme.background)
    // With no events, one row is made from the current status and creation date; e.g. a declined
    // wish with no events becomes one declined row, then is doubled below into a "wished" row and
    // a "declined" row, both dated createdOn.
    val log = r.rows("events").ifEmpty {
        listOf(obj("status" to r.text("status"), "on" to r.text("createdOn")))
    }.let {
        // A terminal state with a single event is repeated, so the history shows both
        // the wish row and the outcome row.
        if (it.size == 1 && r.text("status") in setOf("exists", "declined")) it + it[0]
        else it
    }
    Column {
        Rule()
        log.forEachIndexed { i, e ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 11.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // The first row is always labelled wished or sent, whatever status that event
                // holds; later rows show their localised status.
                Text(
                    if (i == 0) {
                        if (r.isNull("about")) stringResource(R.string.wish_wished)
                        else stringResource(R.string.wish_sent)
                    } else wishStatus(e.text("status")),
                    color = quiet,
                )
                Text(shortDate(e.text("on")), fontWeight = FontWeight.SemiBold, color = ink)
            }
            Rule()
        }
    }
    // Checking, queued and exists have detail-page copy, with plus members getting their own
    // checking text; other statuses reuse the card summary.
    Note(when (r.text("status")) {
        "checking" ->
            if (m.me.text("plan") == "plus") stringResource(R.string.wish_plus_checking)
            else stringResource(R.string.wish_checking_copy)
        "queued" -> stringResource(R.string.wish_queued_detail)
        "exists" -> stringResource(R.string.wish_exists_detail)
        else -> summary(r)
    })
    if (r.text("status") == "ready" && !r.isNull("courseId")) {
        Action(stringResource(R.string.wish_read_lesson)) {
            // The reader id is the course id with "_1" appended, so courseId "abc" opens "abc_1".
            m.go("Reader", "${r.text("courseId")}_1")
        }
    }
    // RelatedCourse itself still returns nothing when courseId is empty.
    if (r.text("status") in setOf("ready", "exists", "declined")) {
        RelatedCourse(m, r, wishSurface)
    }
}

// Labels under the four dots of the wish track.
private val steps = listOf(R.string.wish_step_wished, R.string.wish_step_granted, R.string.wish_step_writing, R.string.wish_step_ready)
