package app.fenbevo.useless

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
private fun OutlineSheet(notebook: Notebook, obj: JSONObject, onDismiss: () -> Unit) {
    val course = obj.getJSONObject("course")
    val lessonId = text(obj.getJSONObject("lesson"), "id")
    val lesson = obj.getJSONObject("lesson")
    var detail by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf(false) }
    // Bumped to run the load again after a failure
    var retry by remember { mutableIntStateOf(0) }
    // Keyed on the course id and the retry counter, so changing either cancels any running load
    // and starts a new one.
    LaunchedEffect(text(course, "id"), retry) {
        // Cleared first so a retry shows the spinner again, since detail is still null after a
        // failure.
        error = false
        try {
            // A response that is not a JSON object fails the cast and is treated like any other
            // load error.
            val loaded = notebook.library.get("/courses/${text(course, "id").part()}") as JSONObject
            withContext(Dispatchers.Main) {
                detail = loaded
            }
        } catch (e: CancellationException) {
            // Rethrown so that a key change or leaving the screen cancels the load instead of
            // being shown as a load failure by the catch below.
            throw e
        } catch (e: Exception) {
            error = true
        }
    }
    val scrollState = rememberScrollState()
    val sheetState = rememberModalBottomSheetState()
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = MaterialTheme.colorScheme.background) {
        Column(Modifier.verticalScroll(scrollState).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Courses", color = Gold, fontWeight = FontWeight.Bold, modifier = Modifier.clickable(onClick = onDismiss).padding(bottom = 12.dp))
            Text(text(course, "title").orEmpty(), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(bottom = 4.dp))
            val d = detail
            if (d == null) {
                // While loading, a spinner shows. After a failure, tapping the message bumps retry
                // to reload.
                if (error) Text("Couldn't load this course right now.", color = Color.Gray, modifier = Modifier.clickable { retry++ }) else CircularProgressIndicator(color = Gold, modifier = Modifier.width(20.dp))
            } else {
                d.getJSONArray("lessons").objectList().forEach { one ->
                    val github = one.getJSONObject("github")
                    // Lessons that are protected or whose roadmap is incomplete are greyed and
                    // cannot be tapped.
                    val disabled = github.getBoolean("protected") || !one.getBoolean("roadmap_complete")
                    // The sheet is dismissed before the chosen lesson opens, passing the id of the
                    // lesson the sheet was opened from.
                    Row(Modifier.fillMaxWidth().background(SurfaceDark).clickable(enabled = !disabled) { onDismiss(); notebook.openLesson(d, one, lessonId) }.padding(10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Column {
                            // The lesson whose id matches the current lesson is drawn in the
                            // heaviest weight.
                            Text(one.getString("title"), color = if (disabled) Color(0xFF6B7280) else Color.White, fontWeight = if (one.getString("id") == lesson.getString("id")) FontWeight.Black else FontWeight.Medium)
                            // The subtitle is drawn only when layer_title yields a value.
                            text(one, "layer_title")?.let { Text(it, color = LocalMutedText.current, fontSize = 11.sp, lineHeight = 13.sp) }
                        }
                    }
                    Spacer(Modifier.width(0.dp))
                }
            }
        }
    }
}
