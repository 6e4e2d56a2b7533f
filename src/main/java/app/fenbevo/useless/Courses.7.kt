package app.fenbevo.useless

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Opens the lesson in the reader, or the commit screen for the course.
private fun coursePageOpen(openReader: Boolean, notebook: Notebook, lesson: JSONObject, fallbackCourse: String) {
    if (openReader) notebook.go("Reader", lesson.text("id"))
    else notebook.go("Commit", fallbackCourse)
}

private fun coursePageOutline(notebook: Notebook, course: String) {
    notebook.composeRequest(payload = obj("kind" to "outline", "courseId" to course), source = "course")
}

private fun coursePageAnother(notebook: Notebook, course: String) {
    notebook.composeRequest(payload = obj("kind" to "another", "courseId" to course), source = "course")
}

// Picks the action for a course from its progress status and lesson states.
@Composable
private fun CourseAction(
    notebook: Notebook,
    course: JSONObject,
    cid: String,
    progress: JSONObject?,
    items: List<JSONObject>,
) {
    val status = progress?.text("status")
    val ended = status == "finished" || status == "kept"
    // An empty lesson list never counts as finished, so a course with no items falls through to
    // the other branches.
    val finished = items.isNotEmpty() && items.all { it.text("state") == "done" }

    if (ended || finished) {
        Action(
            stringResource(R.string.notebook_your_certificate),
            onClick = remember(notebook, cid) { { notebook.go("Certificate", cid) } },
        )
        return
    }

    if (status == "active") {
        val today = items.firstOrNull {
            // Lesson 1 counts as today's lesson only when progress has startN 1; otherwise the
            // first open lesson past 1 is chosen. Status "active" came from progress, so progress
            // is non-null here.
            it.text("state") == "open" && (it.getJSONObject("lesson").optInt("n") > 1 || progress!!.optInt("startN") == 1)
        }
        if (today != null) {
            val lesson = today.getJSONObject("lesson")
            Action(
                stringResource(R.string.read_lesson_n, lesson.optInt("n")),
                onClick = remember(notebook, lesson) { { notebook.go("Reader", lesson.text("id")) } },
            )
        } else {
            // With no readable open lesson, the first "tomorrow" or "pending" lesson gives a
            // label; if there is neither, nothing is shown.
            items.firstOrNull { it.text("state") in setOf("tomorrow", "pending") }?.let {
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
        return
    }

    // Any progress record, whatever its status, switches the label to continue, as does an earlier
    // commit.
    val reviewed = course.optBoolean("committedBefore") || progress != null
    Action(
        stringResource(if (reviewed) R.string.continue_learning else R.string.notebook_start_learning),
        onClick = remember(notebook, cid) { { notebook.go("Commit", cid) } },
    )
    val first = items.firstOrNull()
    // Only the first item is checked, so the lesson 1 link appears just when that item is open and
    // numbered 1.
    if (first?.text("state") == "open" && first.getJSONObject("lesson").optInt("n") == 1) {
        // Offer to read lesson 1 when it is the first open lesson.
        val lesson = first.getJSONObject("lesson")
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            val actionLabel = stringResource(R.string.notebook_read_lesson_1_first)
            val onPenClick = remember(notebook, lesson) { { notebook.go("Reader", lesson.text("id")) } }
            PenLink(actionLabel, onClick = onPenClick)
        }
    }
}
