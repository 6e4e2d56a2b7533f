package app.fenbevo.useless

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Main screen of the notebook app: top bar with course actions, bottom tabs and the body.
@Composable
private fun NotebookAppContent(
  updates: AppUpdates,
  notebook: Notebook,
  scheme: ColorScheme,
  live: Boolean,
) {
  UpdateDialog(updates)
  // Enabled while busy even with nothing to go back to, so the press is swallowed rather than
  // leaving the app mid-operation.
  BackHandler(notebook.canBack || notebook.busy) {
    if (!notebook.busy) notebook.back()
  }
  val holder = rememberSaveableStateHolder()
  val name = notebook.screen.name
  // Keyed on the screen name only, so moving between two screens of the same name does not rerun
  // the effect.
  LaunchedEffect(name) { notebookAppEffect(name, notebook) }
  val rootTab = notebook.rootTab
  val commitScreen = name == "Commit" || name == "Receipt"
  // Tabs stay visible on the tab screens and on screens opened from a tab.
  val showTabs = name in notebookTabs ||
    setOf("Course", "Mine", "Shelf", "Settings", "Request", "Certificate", "Bookplate").contains(name) &&
    rootTab in notebookTabs
  val courseScreen = name == "Today" || name == "Course"
  // Keyed on the screen, so the outline closes on every navigation but survives configuration
  // changes.
  val outlineState = rememberSaveable(notebook.screen) { mutableStateOf(false) }
  // The reader draws edge to edge once its lesson is loaded without error or notice.
  val readerChrome = name == "Reader" && notebook.data != null &&
    notebook.error.isBlank() && notebook.notice.isBlank()
  // Zero insets let the reader body run under the system bars; the top bar is dropped with them.
  val insets = if (readerChrome) WindowInsets(0, 0, 0, 0) else ScaffoldDefaults.contentWindowInsets

  Scaffold(
    topBar = {
      if (!readerChrome) {
        Column(Modifier.fillMaxWidth().statusBarsPadding()) {
          // Commit and Receipt screens lose the back row once their data has loaded.
          if (name !in notebookTabs && (!commitScreen || notebook.data == null)) {
            Row(
              Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp)
                .heightIn(min = 48.dp),
              verticalAlignment = Alignment.CenterVertically,
            ) {
              CircleTool(stringResource(R.string.notebook_back), "back") {
                if (!notebook.busy) notebook.back()
              }
              Spacer(Modifier.weight(1f))
              if (name == "Course") {
                val context = LocalContext.current
                val id = notebook.screen.id
                val courseName = notebook.data?.optJSONObject("course")?.courseName
                CircleTool(stringResource(R.string.share_course), "share") {
                  notebook.share(context, id, courseName)
                }
              }
              if (name == "Course") {
                notebook.data?.let { data ->
                  val bookmarked = data.isBookmarked
                  // An active commitment replaces the save toggle with the CourseMore menu.
                  if (data.optJSONObject("commitment")?.text("status") == "active") {
                    CourseMore(notebook, data.getJSONObject("course").getString("id"))
                  } else {
                    CircleTool(
                      stringResource(if (bookmarked) R.string.remove_from_your_courses else R.string.save_later),
                      if (bookmarked) "saved" else "save",
                    ) {
                      // Taps while busy are ignored; getJSONObject throws if the data has no
                      // course.
                      if (!notebook.busy) {
                        notebook.setSaved(data.getJSONObject("course").getString("id"), !bookmarked)
                      }
                    }
                  }
                }
              }
              if (name == "Reader" && notebook.data != null) {
                Link(stringResource(R.string.notebook_lesson_outline)) { outlineState.value = true }
              }
            }
          }
        }
      }
    },
    bottomBar = { notebookNavBar(showTabs, rootTab, live, notebook) },
    containerColor = scheme.background,
    contentWindowInsets = insets,
  ) { padding ->
    notebookBodyContent(
      notebook,
      holder,
      scheme,
      commitScreen,
      name,
      outlineState,
      courseScreen,
      readerChrome,
      updates,
      padding,
    )
  }
}
