package app.fenbevo.useless

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.fenbevo.useless.api.Api
import app.fenbevo.useless.api.Commitment
import app.fenbevo.useless.api.WishedBy

import org.json.JSONObject

// The CoursePage composable, which lays out a course's cover, title, blurb, feedback,
// progress and lesson list.
@Composable
private fun CoursePage(notebook: Notebook, enrolment: JSONObject, course: JSONObject) {
    val id = text(course, "id")
    val draft = enrolment.optJSONObject("draft")
    val commitment = enrolment.optJSONObject("commitment")
    // Only a commitment whose status is exactly "active" counts, so a missing commitment or any
    // other status leaves this false.
    val active = commitment?.let { text(it, "status") } == "active"
    val outline = enrolment.rows("outline")

    Column(Modifier.fillMaxWidth()) {
        Box(
            Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 18.dp),
            contentAlignment = Alignment.Center,
        ) { Cover(course, size = 200) }

        Title(text(course, "title"), 30)
        // The course name is shown as a subtitle only when it differs from the title, so it is
        // never printed twice.
        if (course.courseName != text(course, "title"))
            Text(
                course.courseName, color = quiet, fontSize = 15.sp,
                fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 2.dp),
            )
        Text(
            text(course, "blurb"), color = quiet, fontSize = 17.sp, lineHeight = 24.sp,
            modifier = Modifier.padding(top = 6.dp),
        )
        // The wishedBy line is shown only for courses without a draft.
        if (draft == null) {
            // Unparseable wishedBy data is treated as absent.
            val wishedBy = remember(enrolment) {
                enrolment.optJSONObject("wishedBy")?.let {
                    runCatching { Api.json.decodeFromString(WishedBy.serializer(), it.toString()) }.getOrNull()
                }
            }
            wishedBy?.let { WishedByLine(notebook, id, it) }
        }

        // A draft on an inactive course ends the page at the draft card, so pace, progress,
        // actions, outline, feedback, flag and the closing note are all skipped.
        if (draft != null && !active) {
            DraftCard(notebook, id, draft.optBoolean("requested"), Modifier.padding(top = 18.dp))
            return@Column
        }

        Box(Modifier.padding(top = 10.dp)) {
            Meta(stringResource(R.string.course_pace, course.optInt("lessons"), course.optInt("minutes")))
        }
        // Keyed on the commitment object, so decoding runs again only when that object changes; a
        // failed decode shows no progress card.
        val progress = remember(commitment) {
            commitment?.let {
                runCatching { Api.json.decodeFromString(Commitment.serializer(), it.toString()) }.getOrNull()
            }
        }
        progress?.let { ProgressCard(it, Modifier.padding(top = 18.dp)) }
        Column(
            Modifier.padding(top = 18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) { CourseAction(notebook, enrolment, id, commitment, outline) }

        if (outline.isNotEmpty()) Column(Modifier.padding(top = 22.dp)) {
            for (row in outline) {
                // Every outline row must carry a "lesson" object, since getJSONObject throws when
                // it is missing.
                val lesson = row.getJSONObject("lesson")
                val state = text(row, "state")
                // Finished lessons open the same way as the current one.
                val open = state in setOf("open", "done")
                // Locked lessons stay tappable once the course is no longer active, and openLesson
                // then receives open as false.
                val past = state == "locked" && !active
                Rule()
                Row(
                    Modifier.fillMaxWidth()
                        .clickable(
                            enabled = open || past, role = Role.Button,
                            onClick = { openLesson(open, notebook, lesson, id) },
                        )
                        .padding(vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The minimum width keeps titles starting at the same position for short
                    // lesson numbers.
                    Text(
                        "${lesson.optInt("n")}", color = MaterialTheme.colorScheme.primary,
                        fontSize = 12.sp, fontWeight = FontWeight.Medium,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier.widthIn(min = 22.dp),
                    )
                    Text(
                        text(lesson, "title"),
                        color = if (state == "locked") quiet else ink,
                        fontSize = 15.sp, lineHeight = 20.sp, modifier = Modifier.weight(1f),
                    )
                    Text(
                        courseStateLabel(state),
                        color = if (state == "open") MaterialTheme.colorScheme.primary else quiet,
                        fontSize = 12.sp, fontFamily = FontFamily.Monospace, letterSpacing = 0.5.sp,
                    )
                }
            }
            // Each row draws a rule above itself, so this final rule closes the list, giving n + 1
            // rules for n lessons.
            Rule()
        }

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
                PenLink(stringResource(R.string.feedback_outline), onClick = { openFeedbackOutline(notebook, id) })
                PenLink(stringResource(R.string.feedback_another), onClick = { openFeedbackAnother(notebook, id) })
            }
        }
        // A missing or unrecognised flag shows no notice.
        when (text(course, "flag")) {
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
