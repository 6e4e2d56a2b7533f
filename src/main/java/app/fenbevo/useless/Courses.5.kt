package app.fenbevo.useless

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import app.fenbevo.useless.api.Api
import app.fenbevo.useless.api.CommitTerms

import org.json.JSONObject

// Picks what to show for the current notebook screen from the course and its lesson data.
@Composable
fun CourseScreens(notebook: Notebook, d: JSONObject) {
    // Without a course object nothing is shown, whatever the screen.
    val course = d.optJSONObject("course") ?: return
    val courseId = course.text("id")
    when (notebook.screen.name) {
        "Course" -> CoursePage(notebook, d, course)
        "Commit" -> {
            // Decoded again only when d changes. Any decode failure gives null, so the Commit
            // screen then renders nothing.
            val terms = remember(d) { runCatching { Api.json.decodeFromString(CommitTerms.serializer(), d.toString()) }.getOrNull() }
            terms?.let { StartSheet(notebook, it) }
        }
        "Receipt" -> {
            // Unlike the opt calls, getJSONObject throws when "lesson" is absent.
            val lesson = d.getJSONObject("lesson")
            val finished = d.optJSONObject("finished")
            val invite = d.optBoolean("invite")
            val status = d.text("syncStatus")
            Meta(stringResource(R.string.lesson_of, lesson.optInt("n"), course.optInt("lessons")))
            // Order matters: a notCounted status wins over finished and invite.
            Title(when {
                status == "notCounted" -> stringResource(R.string.lesson_not_counted)
                finished != null -> stringResource(R.string.finished)
                invite -> stringResource(R.string.first_read)
                else -> stringResource(R.string.read_done)
            })
            // "pending" changes only this note, never the title, and outranks the finished and
            // invite texts.
            Note(when {
                status == "notCounted" -> stringResource(R.string.lesson_not_counted_detail)
                status == "pending" -> stringResource(R.string.lesson_sync_pending)
                finished != null -> stringResource(R.string.all_lessons, finished.optInt("lessons"))
                // Passes the lesson total minus one; a 5-lesson course gives 4.
                invite -> stringResource(R.string.locked_summary, course.optInt("lessons") - 1)
                else -> stringResource(R.string.read_summary)
            })
            // The streak week and tomorrow's lesson appear only with a commitment, and tomorrow is
            // dropped once the course is finished.
            if (d.optJSONObject("commitment") != null) {
                d.optJSONObject("today")?.optJSONObject("streak")?.let { Week(it, false) }
                if (finished == null) {
                    d.optJSONObject("tomorrow")?.let { tomorrow ->
                        Note(stringResource(R.string.lesson_tomorrow, tomorrow.getJSONObject("lesson").optInt("n")))
                    }
                }
            }
            finished?.rows("suggestions")?.takeIf { it.isNotEmpty() }?.let { suggestions ->
                val shelf = notebook.catalog.rows("shelves").firstOrNull { it.text("id") == suggestions.first().text("shelf") }?.text("title")?.let { catalogLabel(it).uppercase() }
                Meta(if (shelf == null) stringResource(R.string.more_like_this) else stringResource(R.string.more_category, shelf))
                ShelfRow(notebook, suggestions)
            }
            if (finished != null) PenLink(stringResource(R.string.wish_something_else), onClick = { notebook.composeRequest(source = "course") })
            val next = d.optJSONObject("next")
            val nextTitle = next?.let { stringResource(R.string.next_lesson_of, it.getJSONObject("course").text("title"), it.getJSONObject("lesson").optInt("n")) }
            // Does nothing when there is no next lesson. The trailing Unit makes the lambda () ->
            // Unit.
            val cont = {
                next?.let {
                    notebook.go("Reader", it.getJSONObject("lesson").text("id"))
                }
                Unit
            }
            when {
                finished != null -> {
                    Action(stringResource(R.string.notebook_see_your_certificate), onClick = { notebook.go("Certificate", courseId) })
                    nextTitle?.let { Quiet(it, onClick = cont) }
                        ?: Quiet(stringResource(R.string.notebook_done_for_today), onClick = { notebook.tab("Today") })
                }
                invite -> {
                    Action(stringResource(R.string.notebook_start_learning), onClick = { notebook.go("Commit", courseId) })
                    Quiet(stringResource(R.string.notebook_keep_browsing), onClick = { notebook.tab("Courses") })
                }
                nextTitle != null -> {
                    Text(nextTitle, color = quiet, fontSize = 13.sp)
                    Action(stringResource(R.string.read_next_one), onClick = cont)
                    Quiet(stringResource(R.string.enough_for_today), onClick = { notebook.tab("Today") })
                }
                else -> Action(stringResource(R.string.notebook_done_for_today), onClick = { notebook.tab("Today") })
            }
        }
        "Certificate" -> CertificateScreen(notebook, d)
        else -> Unit
    }
}
