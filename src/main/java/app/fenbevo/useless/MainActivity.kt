/*
 * Hosts the Compose notebook UI in one activity. It holds a Notebook and an AppUpdates view model
 * and flips a night flag from the wall clock while started. It reports foreground and background
 * to the app tracker and sends launch and new intents to the Notebook. It also defines the shared
 * text, button, dialog and sheet composables. NotebookAppContent chooses the top bar, tabs, insets
 * and body from the name of the current screen.
 */
package app.fenbevo.useless

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import java.time.LocalTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    private lateinit var book: Notebook
    /**
     * Backed by Compose state, so a change recomposes the content set in onCreate.
     */
    private var night by mutableStateOf(false)
    /**
     * Registered only between onStart and onStop, so night is kept current only while the activity
     * is visible.
     */
    private val clockReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = refreshDaylight()
    }

    private val updates by lazy { ViewModelProvider(this)[AppUpdates::class.java] }

    private fun refreshDaylight() {
        // Hours 0 to 5 and 18 to 23 count as night, so 17:59 is day and 18:00 is night.
        night = LocalTime.now().hour.run { this < 6 || this >= 18 }
    }

    override fun onStart() {
        super.onStart()
        // Set at once, because the tick receiver only fires on the next minute boundary or on a
        // clock or zone change.
        refreshDaylight()
        ContextCompat.registerReceiver(
            this, clockReceiver,
            IntentFilter().apply {
                // Sent every minute, and only to receivers registered at runtime like this one.
                addAction(Intent.ACTION_TIME_TICK)
                addAction(Intent.ACTION_TIME_CHANGED)
                addAction(Intent.ACTION_TIMEZONE_CHANGED)
            },
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        updates.checkForUpdate(false)
        (application as UselessApp).tracker.foreground()
    }

    override fun onStop() {
        unregisterReceiver(clockReceiver)
        // A rotation or other configuration change stops and restarts the activity, and is not
        // reported as going to the background.
        if (!isChangingConfigurations) (application as UselessApp).tracker.background()
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (application as UselessApp).tracker.foreground()
        book = ViewModelProvider(this)[Notebook::class.java]
        // Only on a fresh launch. On recreation the Notebook view model keeps its state, and the
        // launch intent is not handled again.
        if (savedInstanceState == null) {
            if (Snapshots.requested(intent.extras)) book.stage(intent.extras!!) else book.openIntent(intent)
        }
        enableEdgeToEdge()
        setContent { NotebookApp(book, updates, night) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent returning the newest intent before the Notebook opens it.
        setIntent(intent)
        book.openIntent(intent)
    }

    override fun onRestart() {
        super.onRestart()
        // Returning from a stopped state reloads only the Today screen.
        if (book.screen.name == "Today") book.refresh()
    }

}

val ink: Color @Composable get() = MaterialTheme.colorScheme.onBackground

val quiet: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

// Text containing CJK ideographs (U+3400..U+9FFF) gets a sans-serif face, anything else serif
fun displayFamily(label: String): GenericFontFamily {
    for (character in label) if (character.code in 0x3400..0x9FFF) return FontFamily.SansSerif
    return FontFamily.Serif
}

@Composable
fun Title(label: String, size: Int = 36) {
    // Line height scales with the size: 36 gives 41.4sp and 24 gives 27.6sp.
    Text(label, color = ink, fontSize = size.sp, fontWeight = FontWeight.Black,
        fontFamily = displayFamily(label), letterSpacing = (-0.35).sp, lineHeight = (size * 1.15).sp)
}

@Composable fun Note(label: String) { Text(label, color = quiet, fontSize = 15.sp, lineHeight = 22.sp) }

@Composable
fun Meta(label: String) {
    Text(label, color = quiet, fontSize = 12.sp, fontFamily = FontFamily.Monospace, letterSpacing = 0.5.sp)
}

@Composable
fun Action(label: String, enabled: Boolean = true, click: () -> Unit) {
    // clickable comes before padding, so the padded area also takes taps. The height is at least
    // 50dp.
    Box(Modifier.fillMaxWidth().heightIn(min = 50.dp).marker(enabled).clickable(
        enabled = enabled, role = Role.Button, onClick = click)
        .padding(horizontal = 20.dp, vertical = 12.dp), contentAlignment = Alignment.Center) {
        Text(label, color = objectInk, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun Link(label: String, click: () -> Unit) {
    TextButton(onClick = click) {
        Text(label, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
    }
}

@Composable fun Rule() { HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant) }

@Composable
fun Confirm(title: String, description: String, action: String, dismiss: () -> Unit,
    confirm: () -> Unit, destructive: Boolean = false) {
    // Both the dismiss button and an outside tap or back press call dismiss.
    AlertDialog(onDismissRequest = dismiss, title = { ConfirmTitle(title) },
        text = { ConfirmNote(description) }, confirmButton = {
            ConfirmAction(destructive, confirm, action)
        }, dismissButton = { ConfirmCancel(dismiss) })
}

// Slot contents of the Confirm dialog: title, text, confirm and dismiss buttons.
@Composable
private fun ConfirmTitle(text: String) {
    Title(text, 24)
}

@Composable
private fun ConfirmNote(text: String) {
    Note(text)
}

@Composable
private fun ConfirmAction(destructive: Boolean, onClick: () -> Unit, label: String) {
    // A destructive action is drawn in the error colour instead of the primary colour used by
    // Link.
    if (destructive) {
        TextButton(onClick = onClick) {
            Text(
                label, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold
            )
        }
    } else Link(label, onClick)
}

@Composable
private fun ConfirmCancel(onDismiss: () -> Unit) {
    Link(stringResource(R.string.notebook_cancel), onDismiss)
}

@Composable
fun DropConfirm(
    m: Notebook,
    courseId: String,
    dismiss: () -> Unit,
    before: () -> Unit = {},
) {
    val title = stringResource(R.string.stop_confirm)
    val note = stringResource(R.string.stop_detail)
    val action = stringResource(R.string.stop)
    // Keyed on all four inputs, so the lambda is rebuilt when any of them changes. The dialog
    // closes and before runs ahead of m.stop.
    val stop = remember(m, courseId, dismiss, before) {
        {
            dismiss()
            before()
            m.stop(courseId)
        }
    }
    Confirm(title, note, action, dismiss, stop, true)
}

@Composable
fun DropCourse(
    m: Notebook,
    courseId: String,
    modifier: Modifier = Modifier,
    before: () -> Unit = {},
) {
    // Local to this button, so each DropCourse shows its own dialog.
    var confirm by remember { mutableStateOf(false) }
    TextButton(
        onClick = { confirm = true },
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .testTag("course.drop"),
        enabled = !m.busy,
    ) { Text(stringResource(R.string.course_drop_action)) }
    if (confirm) {
        DropConfirm(m, courseId, dismiss = { confirm = false }, before = before)
    }
}

/** The "more" menu inside a course, with a drop item that asks for confirmation. */
@Composable
private fun CourseMore(notebook: Notebook, courseId: String) {
    var open by remember { mutableStateOf(false) }
    var dropping by remember { mutableStateOf(false) }
    Box {
        CircleTool(stringResource(R.string.more), symbol = "more",
            click = remember(notebook) { { if (!notebook.busy) open = true } })
        DropdownMenu(expanded = open, onDismissRequest = remember { { open = false } },
            containerColor = MaterialTheme.colorScheme.surface) {
            DropdownMenuItem(text = { Text(stringResource(R.string.course_drop)) }, onClick = remember {
                { open = false; dropping = true }
            }, modifier = Modifier.testTag("course.drop"))
        }
    }
    if (dropping) {
        DropConfirm(notebook, courseId, remember { { dropping = false } })
    }
}

/** Picks the light or dark colour scheme from the system setting and themes the app content. */
@Composable
private fun NotebookApp(notebook: Notebook, updates: AppUpdates, night: Boolean) {
    val dark = isSystemInDarkTheme()
    val scheme = when {
        dark -> darkColorScheme(
            primary = Color(0xFF93A8FF),
            background = Color(0xFF0C1020),
            surface = Color(0xFF171B2D),
            surfaceContainer = Color(0xFF171B2D),
            surfaceVariant = Color(0xFF202943),
            onBackground = Color(0xFFE8EBF6),
            onSurface = Color(0xFFE8EBF6),
            onSurfaceVariant = Color(0xFFA0A8C2),
            outlineVariant = Color(0xFF2F3342),
            secondaryContainer = Color(0xFF2B2717),
            error = Color(0xFFFF9480),
        )
        else -> lightColorScheme(
            primary = Color(0xFF2747D9),
            background = Color(0xFFF1F3F8),
            surface = Color.White,
            surfaceContainer = Color.White,
            surfaceVariant = Color(0xFFE0E6F9),
            onBackground = objectInk,
            onSurface = objectInk,
            onSurfaceVariant = Color(0xFF56607E),
            outlineVariant = Color(0xFFBCC6F0),
            secondaryContainer = Color(0xFFFFF3C2),
            error = Color(0xFFB4361F),
        )
    }
    // The chosen scheme is also passed down as a value, so the content can read its background
    // directly.
    MaterialTheme(colorScheme = scheme) {
        Surface(Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background) {
            NotebookAppContent(updates, notebook, scheme, night)
        }
    }
}

// Main screen of the notebook app: top bar with course actions, bottom tabs and the body.
@Composable
private fun NotebookAppContent(
  updates: AppUpdates,
  notebook: Notebook,
  scheme: ColorScheme,
  night: Boolean,
) {
  UpdateDialog(updates)
  // The handler is also enabled while busy, so a back press then is consumed and does nothing,
  // instead of leaving the activity.
  BackHandler(notebook.canBack || notebook.busy) {
    if (!notebook.busy) notebook.back()
  }
  val holder = rememberSaveableStateHolder()
  val name = notebook.screen.name
  // Runs again each time the screen name changes.
  LaunchedEffect(name) { refreshDaily(name, notebook) }
  val rootTab = notebook.rootTab
  val commitScreen = name == "Commit" || name == "Receipt"
  // Tabs stay visible on the tab screens and on screens opened from a tab.
  val showTabs = name in notebookTabs ||
    setOf("Course", "Mine", "Shelf", "Settings", "Request", "Certificate", "Bookplate").contains(name) &&
    rootTab in notebookTabs
  val courseScreen = name == "Today" || name == "Course"
  // Keyed on the screen, so the outline flag resets to false whenever the screen changes.
  val outlineState = rememberSaveable(notebook.screen) { mutableStateOf(false) }
  // The reader draws edge to edge once its lesson is loaded without error or notice.
  val readerChrome = name == "Reader" && notebook.data != null &&
    notebook.error.isBlank() && notebook.notice.isBlank()
  // With no insets the reader content runs under the system bars. Otherwise the Scaffold defaults
  // apply.
  val insets = if (readerChrome) WindowInsets(0, 0, 0, 0) else ScaffoldDefaults.contentWindowInsets

  Scaffold(
    topBar = {
      if (!readerChrome) {
        Column(Modifier.fillMaxWidth().statusBarsPadding()) {
          // The back row shows on non-tab screens. On Commit and Receipt it shows only until their
          // data has loaded.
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
                  val bookmarked = data.isBookmarked()
                  // An active commitment puts the drop menu in place of the save toggle.
                  if (data.optJSONObject("commitment")?.text("status") == "active") {
                    CourseMore(notebook, data.getJSONObject("course").getString("id"))
                  } else {
                    CircleTool(
                      stringResource(if (bookmarked) R.string.remove_from_your_courses else R.string.save_later),
                      if (bookmarked) "saved" else "save",
                    ) {
                      if (!notebook.busy) {
                        // Sends the opposite of the current bookmark state.
                        notebook.setSaved(data.getJSONObject("course").getString("id"), !bookmarked)
                      }
                    }
                  }
                }
              }
              if (name == "Reader" && notebook.data != null) {
                // Only sets the flag. The body reads outlineState to show the outline.
                Link(stringResource(R.string.notebook_lesson_outline)) { outlineState.value = true }
              }
            }
          }
        }
      }
    },
    bottomBar = { notebookNavigationSlot(showTabs, rootTab, night, notebook) },
    containerColor = scheme.background,
    contentWindowInsets = insets,
  ) { padding ->
    notebookBody(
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

// Reader top bar: close button, centred single-line title and outline button.
@Composable
internal fun ReaderTools(
    title: String,
    onClose: () -> Unit,
    onOutline: () -> Unit,
) {
    // Slightly translucent, so reader content shows faintly behind the buttons and title.
    val barColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f)
    Row(
        Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 12.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Surface(shape = CircleShape, color = barColor) {
            CircleTool(stringResource(R.string.notebook_close), "close", onClose)
        }
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
            Surface(shape = RoundedCornerShape(50), color = barColor) {
                // Kept to one line with an ellipsis, so a long title cannot push the side buttons
                // off the row.
                Text(
                    title,
                    Modifier
                        .padding(horizontal = 14.dp, vertical = 8.dp)
                        .semantics { testTag = "reader.title" },
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Surface(shape = CircleShape, color = barColor) {
            CircleTool(stringResource(R.string.notebook_lesson_outline), "list", onOutline)
        }
    }
}

@Composable
internal fun OutlineSheet(notebook: Notebook, obj: JSONObject, onDismiss: () -> Unit) {
    val course = obj.getJSONObject("course")
    val lessonId = obj.getJSONObject("lesson").text("id")
    val lesson = obj.getJSONObject("lesson")
    // Held only in composition, so the detail is fetched again each time the sheet opens.
    val detail = remember { mutableStateOf<JSONObject?>(null) }
    val error = remember { mutableStateOf(false) }
    // Bumped to run the load again after a failure
    val retry = remember { mutableIntStateOf(0) }
    // Reruns when the course id changes or retry is bumped.
    LaunchedEffect(course.text("id"), retry.intValue) {
        // Cleared first so a retry shows the progress bar again, since detail is still null after
        // a failure.
        error.value = false
        try {
            // The request path is built from the course id passed through part.
            val loaded = notebook.library.get("/courses/${part(course.text("id"))}") as JSONObject
            // The loaded object is handed to setLoadedDetail on the main dispatcher, together with
            // the detail state.
            withContext(Dispatchers.Main) {
                setLoadedDetail(loaded, detail)
            }
        } catch (e: CancellationException) {
            // Rethrown, so leaving the composition or changing a key cancels the load without
            // marking an error.
            throw e
        } catch (e: Exception) {
            error.value = true
        }
    }
    val scrollState = rememberScrollState()
    val sheetState = rememberModalBottomSheetState()
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = MaterialTheme.colorScheme.background) {
        // The sheet is dismissed before a chosen lesson or the course page opens.
        OutlineSheetContent(scrollState, onDismiss, notebook, course, lesson, error, retry, detail, lessonId)
    }
}

/**
 * A modal sheet holding a full-width column, with 24dp side padding, navigation bar padding and
 * the caller's bottom padding.
 */
@Composable
fun BottomSheet(onDismiss: () -> Unit, bottomPad: Dp, content: @Composable ColumnScope.() -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding()
                .padding(start = 24.dp, end = 24.dp, bottom = bottomPad),
            content = content,
        )
    }
}
