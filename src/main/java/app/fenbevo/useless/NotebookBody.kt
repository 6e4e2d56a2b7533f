/*
 * Renders the notebook screen below its header in Compose: an optional navigation bar, status rows
 * for loading, errors and notices, and a body chosen by the current section. notebookBody stacks
 * the status rows above a saveable-state scope and passes the notebook's JSON data to
 * notebookAppContent, which picks the course sheet, the reader, the catalog or a scrolling section
 * column and returns after the first branch that matches. The shared Notebook object supplies
 * flags and text and receives navigation calls such as go, back and refresh. OutlineSheetContent
 * draws a course's lesson list from outline state held by its caller, and CourseLine is a reusable
 * tappable course row.
 */
package app.fenbevo.useless

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// The navigation bar is only shown when [showBar] is set.
@Composable
internal fun notebookNavigationSlot(showBar: Boolean, current: String, night: Boolean, notebook: Notebook) {
    // When the flag is false nothing is emitted, so the slot takes no space.
    if (showBar) {
        NotebookNavigationBar(
            current,
            night,
            NotebookSelectTab(notebook),
        )
    }
}

// The screen body below the header: progress + error + notice + the notebook's
// saveable content, wired into [notebookAppContent].
@Composable
internal fun notebookBody(notebook: Notebook,
    notebookHolder: SaveableStateHolder, scheme: ColorScheme, showCourse: Boolean, section: String, outlineOpen: MutableState<Boolean>, wideLayout: Boolean, showTools: Boolean, updates: AppUpdates, pad: PaddingValues) {
    // The caller's padding is applied first, so the status rows and the body both sit inside it;
    // centering matters for the width-capped section column further down.
    Column(
        Modifier.fillMaxSize().padding(pad),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Indeterminate line while loading or busy.
        if (notebook.loading || notebook.busy) LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
            color = ink,
        )
        // An error gets a full-width row with its reason.
        if (notebook.error.isNotBlank()) Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the error text all remaining width, which keeps the action link at
            // the row's end.
            Text(notebook.error, modifier = Modifier.weight(1f), color = scheme.error)
            // No notebook yet: the action retries; with a notebook it dismisses the error.
            val action = if (notebook.data == null) R.string.retry else R.string.dismiss
            // The label is chosen during composition, but the click lambda checks notebook.data
            // again, so the action follows the data at tap time.
            Link(stringResource(action)) {
                if (notebook.data == null) notebook.refresh() else notebook.clearError()
            }
        }
        // Notices get a dismissable row.
        if (notebook.notice.isNotBlank()) Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                notebook.notice, modifier = Modifier.weight(1f),
                color = ink, fontSize = 14.sp,
            )
            // Emptying the notice makes isNotBlank false, so the row disappears on the next
            // recomposition.
            Link(stringResource(R.string.notebook_ok)) { notebook.notice = "" }
        }

        // data can be null; every branch in notebookAppContent requires it, so nothing is drawn
        // below the status rows until it arrives.
        val content = notebook.data
        // Each notebook screen keeps its own saved state, keyed by the cloud owner,
        // the screen name and the screen id.
        notebookHolder.SaveableStateProvider(
            "${notebook.cloud.owner}/${notebook.screen.name}/${notebook.screen.id}",
        ) {
            // For example, owner "a", screen "Reader" and id "42" give the key "a/Reader/42", so
            // remembered values inside, such as scroll states, belong to that screen and return
            // when it is shown again.
            notebookAppContent(
                content, showCourse, notebook, section, scheme, outlineOpen,
                wideLayout, showTools, updates,
            )
        }
    }
}

// Notebook screen content: the course sheet, the reader with its outline sheet,
// the catalog and the section pages.
@Composable
private fun notebookAppContent(
    data: JSONObject?,
    showCourse: Boolean,
    notebook: Notebook,
    section: String,
    scheme: ColorScheme,
    outlineOpen: MutableState<Boolean>,
    wideLayout: Boolean,
    showTools: Boolean,
    updates: AppUpdates,
) {
    // Course mode takes priority over every section; data must contain "course", since
    // getJSONObject throws JSONException when the key is missing.
    if (data != null && showCourse) {
        val course = data.getJSONObject("course")
        // Copied to a local so the null check below can smart-cast it.
        val receiptPage = notebook.receiptPage
        if (section == "Receipt" && receiptPage != null) {
            LessonPage(receiptPage)
        } else {
            // The 38dp start padding matches the wide-layout padding of the section column, so the
            // backdrop lines up with the other pages.
            Column(
                Modifier.widthIn(max = 760.dp).fillMaxSize().padding(start = 38.dp, top = 20.dp, end = 20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                CourseHeader(course)
            }
        }
        ModalBottomSheet(
            onDismissRequest = { if (!notebook.busy) notebook.back() },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = scheme.background,
            dragHandle = if (section == "Commit") null else { { BottomSheetDefaults.DragHandle() } }
        ) {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .navigationBarsPadding().padding(start = 24.dp, end = 24.dp, bottom = 30.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // The error is repeated inside the sheet so it sits next to the sheet's actions.
                if (notebook.error.isNotBlank()) Text(notebook.error, color = scheme.error)
                if (section == "Commit") Spacer(Modifier.height(10.dp))
                CourseScreens(notebook, data)
            }
        }
        // Returning here keeps the reader, catalog and section branches from rendering under the
        // sheet.
        return
    }
    // If notebook.reader is null, no page is drawn, but the outline sheet can still open.
    if (data != null && section == "Reader") {
        notebook.reader?.let { reader ->
            Box(Modifier.fillMaxSize().navigationBarsPadding().windowInsetsPadding(WindowInsets.displayCutout.only(WindowInsetsSides.Horizontal))) {
                // With tools shown, the page is pushed down by the top safe inset plus 48dp; for
                // example, a 24dp inset gives 72dp. Without tools the offset is 0.
                val contentTop = WindowInsets.safeDrawing.asPaddingValues().calculateTopPadding()
                // The first lambda saves the reader's scroll position; the trailing lambda
                // forwards page events to notebook.event together with the reader.
                LessonPage(reader, { notebook.saveScroll(reader) }, if (showTools) contentTop + 48.dp else 0.dp) { notebook.event(reader, it) }
                if (showTools) {
                    ReaderTools(
                        data.getJSONObject("course").courseName,
                        { if (!notebook.busy) notebook.back() },
                        { outlineOpen.value = true }
                    )
                }
            }
        }
        // The sheet closes by resetting the shared flag to false.
        if (outlineOpen.value) OutlineSheet(notebook, data) { outlineOpen.value = false }
        return
    }
    val railWidth = 1.5f

    // The catalog does its own layout, so it skips the shared scrolling column.
    if (data != null && section == "Courses") {
        CatalogPage(notebook, data)
        return
    }
    data?.let {
        // rememberScrollState is saveable, so each key from the provider above keeps its own
        // scroll position.
        val scroll = rememberScrollState()
        // drawBehind comes before verticalScroll, so the rail is drawn on the visible bounds and
        // stays fixed while content scrolls; the padding after the scroll applies inside the
        // scrolled content.
        Column(Modifier.widthIn(max = 760.dp).fillMaxSize()
            .drawBehind {
                if (wideLayout) {
                    // The rail at 24dp sits left of the 38dp start padding, leaving a 14dp gap
                    // before the content.
                    val x = 24.dp.toPx()
                    drawLine(scheme.outlineVariant, Offset(x, 0f), Offset(x, size.height), railWidth.dp.toPx())
                }
            }
            .verticalScroll(scroll)
            .padding(start = if (wideLayout) 38.dp else 20.dp, top = if (section == "Today") 4.dp else 12.dp, end = 20.dp, bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Any section name not listed falls through to AccountScreens, which gets a callback
            // that calls checkForUpdate(true).
            when (section) {
                "Today" -> Today(notebook, it); "Shelf","Keep","Mine" -> Browse(notebook, it)
                "You","Bookplate" -> YouScreens(notebook, it)
                "Course","Commit","Receipt","Certificate" -> CourseScreens(notebook, it)
                else -> AccountScreens(notebook, it) { updates.checkForUpdate(true) }
            }
            // Together with the 20dp bottom padding, this leaves 36dp after the last item.
            Spacer(Modifier.height(16.dp))
        }
    }
}

// Content of the outline bottom sheet for a course: header, lesson list and drop action.
@Composable
internal fun ColumnScope.OutlineSheetContent(
    scroll: ScrollState,
    onDismiss: () -> Unit,
    notebook: Notebook,
    course: JSONObject,
    readerLesson: JSONObject,
    outlineFailed: MutableState<Boolean>,
    retryOutline: MutableIntState,
    outline: MutableState<JSONObject?>,
    readerLessonId: String,
) {
    // The title block takes the weighted width, and the about button stays at the right, with 8dp
    // end padding against 20dp at the start.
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
            // optInt yields 0 when "n" or "lessons" is missing, so the text shows 0 in that slot.
            Meta(stringResource(R.string.lesson_of, readerLesson.optInt("n"), course.optInt("lessons")))
        }
        // Resolved here because the semantics block is not composable and cannot call
        // stringResource.
        val aboutCourse = stringResource(R.string.about_this_course)
        // The sheet is dismissed before the about page opens for the course id.
        TextButton(
            onClick = {
                onDismiss()
                notebook.aboutCourse(course.text("id"))
            },
            modifier = Modifier
                .semantics { contentDescription = aboutCourse }
                .testTag("outline.about"),
            content = { Text(stringResource(R.string.about_this_course)) },
        )
    }
    // Only this column scrolls; the header row above stays fixed.
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(scroll)
            .navigationBarsPadding()
            .padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Failure shows a retry link, a pending load shows a progress bar, and a loaded outline
        // shows neither.
        if (outlineFailed.value) {
            Link(stringResource(R.string.notebook_retry_lesson_outline)) {
                // Only increments the counter owned by the caller; this function starts no reload
                // itself.
                retryOutline.intValue = retryOutline.intValue + 1
            }
        } else if (outline.value == null) {
            LinearProgressIndicator()
        }
        // If the outline is null, no rows are drawn.
        outline.value?.rows("outline")?.forEach { item ->
            val lesson = item.getJSONObject("lesson")
            val lessonId = lesson.text("id")
            val state = item.text("state")
            // Only "open" and "done" lessons take taps; rows in other states still render.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        enabled = state in setOf("open", "done"),
                        role = Role.Button,
                    ) {
                        onDismiss()
                        // Tapping the lesson already in the reader just closes the sheet; any
                        // other lesson opens the Reader on its id.
                        if (lessonId != readerLessonId) {
                            notebook.go("Reader", lessonId)
                        }
                    }
                    .padding(vertical = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The current reader lesson is labelled "reading" whatever state the outline gives
                // it.
                Meta(
                    stringResource(
                        R.string.outline_lesson,
                        lesson.optInt("n"),
                        courseStateLabel(if (lessonId == readerLessonId) "reading" else state),
                    ),
                )
                Text(lesson.text("title"), color = ink)
            }
            // A rule follows every row, including the last.
            Rule()
        }
        // Dropping is offered only when the commitment status is exactly "active"; a missing
        // commitment or status shows no button.
        if (outline.value?.optJSONObject("commitment")?.text("status") == "active") {
            DropCourse(notebook, course.text("id"), Modifier.padding(top = 36.dp), onDismiss)
        }
    }
}

/** A small "i" mark: a ring, a dot and a short stem, all in [color]. */
@Composable
private fun InfoMark(color: Color) {
    Canvas(Modifier.size(17.dp)) {
        val width = size.width
        val half = width / 2f
        // Inset by 0.8dp so the 1.5dp stroke stays inside the canvas: at 17dp, radius 7.7dp plus
        // half the stroke (0.75dp) reaches 8.45dp, within the 8.5dp half-width.
        drawCircle(color, radius = half - 0.8.dp.toPx(), style = Stroke(1.5.dp.toPx()))
        // The canvas is square, so width is used for both axes: the dot sits at 30% of the height,
        // and the stem runs from 45% to 72%.
        drawCircle(color, radius = 1.1.dp.toPx(), center = Offset(half, 0.3f * width))
        drawLine(
            color,
            start = Offset(half, 0.45f * width),
            end = Offset(half, width * 0.72f),
            strokeWidth = 1.7.dp.toPx(),
            cap = StrokeCap.Round,
        )
    }
}

/**
 * One course row: cover, title and a short text, followed by a rule. Without
 * [select] a tap opens the course page. A blank [detail] shows the course's own
 * title and blurb with a larger cover.
 */
@Composable
fun CourseLine(m: Notebook, c: JSONObject, detail: String = "", select: (() -> Unit)? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button) {
                // A given select replaces the default navigation to the course page.
                if (select != null) select() else m.go("Course", c.text("id"))
            }
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blank detail gets the 86 cover; rows with detail text use 54.
        Cover(c, if (detail.isBlank()) 86 else 54)
        Column(Modifier.weight(1f)) {
            // A blank detail shows the "title" field; otherwise courseName is shown.
            Title(if (detail.isBlank()) c.text("title") else c.courseName, 18)
            // Falls back to the blurb when detail is blank, clipped to three lines with an
            // ellipsis.
            Text(
                text = detail.ifBlank { c.text("blurb") },
                color = quiet,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
            )
        }
        // Trailing chevron hinting that the row opens something.
        Text("\u203a", color = quiet, fontSize = 20.sp)
    }
    // Placed outside the Row, so the rule is not part of the tap target.
    Rule()
}
