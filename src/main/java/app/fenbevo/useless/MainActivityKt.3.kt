package app.fenbevo.useless

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Content of the outline bottom sheet for a course: header, lesson list and drop action.
@Composable
private fun ColumnScope.OutlineSheetContent(
    scroll: ScrollState,
    refreshCloud: () -> Unit,
    notebook: Notebook,
    course: JSONObject,
    progress: JSONObject,
    outlineFailed: MutableState<Boolean>,
    retryOutline: MutableIntState,
    outline: MutableState<JSONObject?>,
    readerLessonId: String,
) {
    Row(
        Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            Modifier.weight(1f).padding(top = 6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Title(course.courseName, 24)
            // optInt gives 0 for a missing count, so this shows "0" rather than failing.
            Meta(stringResource(R.string.lesson_of, progress.optInt("n"), course.optInt("lessons")))
        }
        // stringResource is composable and cannot run inside the non-composable semantics block,
        // so the label is resolved here first.
        val aboutCourse = stringResource(R.string.about_this_course)
        TextButton(
            onClick = {
                refreshCloud()
                notebook.go("ArticleReader", CloudPath.courseAboutKey(text(course, "id")))
            },
            modifier = Modifier
                .semantics { contentDescription = aboutCourse }
                .testTag("outline.about"),
            content = { SheetButtonText(R.string.about_this_course) },
        )
    }
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(scroll)
            .navigationBarsPadding()
            .padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // A failure shows the retry link and a still-null outline shows the progress bar, so the
        // two never appear together.
        if (outlineFailed.value) {
            Link(stringResource(R.string.notebook_retry_lesson_outline)) {
                // Each tap writes a new, larger value, so repeated taps never leave the counter
                // unchanged.
                retryOutline.intValue = retryOutline.intValue + 1
            }
        } else if (outline.value == null) {
            LinearProgressIndicator()
        }
        outline.value?.let { rows(it, "outline") }?.forEach { item ->
            val lesson = item.getJSONObject("lesson")
            val lessonId = text(lesson, "id")
            val state = text(item, "state")
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        enabled = state in setOf("open", "done"),
                        role = Role.Button,
                    ) {
                        refreshCloud()
                        // Tapping the lesson already open in the reader only refreshes and does
                        // not navigate to it again.
                        if (lessonId != readerLessonId) {
                            notebook.go("Reader", lessonId)
                        }
                    }
                    .padding(vertical = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Meta(
                    stringResource(
                        R.string.outline_lesson,
                        lesson.optInt("n"),
                        courseStateLabel(if (lessonId == readerLessonId) "reading" else state),
                    ),
                )
                Text(text(lesson, "title"), color = ink)
            }
            Rule()
        }
        // The drop action shows only while the commitment status is "active". It stays hidden
        // while the outline is null or has no commitment.
        if (outline.value?.optJSONObject("commitment")?.let { text(it, "status") } == "active") {
            DropCourse(notebook, text(course, "id"), Modifier.padding(top = 36.dp), refreshCloud)
        }
    }
}
