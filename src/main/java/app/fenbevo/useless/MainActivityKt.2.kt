package app.fenbevo.useless

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp

import org.json.JSONObject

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
    // Course mode wins over every section; the return below keeps the reader, catalog and page
    // column from drawing under the sheet.
    if (data != null && showCourse) {
        val course = data.getJSONObject("course")
        val receiptPage = notebook.receiptPage
        if (section == "Receipt" && receiptPage != null) {
            LessonPage(receiptPage)
        } else {
            Column(
                Modifier.widthIn(max = 760.dp).fillMaxSize().padding(start = 38.dp, top = 20.dp, end = 20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                CourseHeader(course)
            }
        }
        // Dismissing the sheet is ignored while the notebook is busy, so an in-flight step cannot
        // be backed out of.
        ModalBottomSheet(
            onDismissRequest = { if (!notebook.busy) notebook.back() },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = scheme.background,
            dragHandle = if (section == "Commit") null else { { BottomSheetDefaults.DragHandle() } }
        ) {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .navigationBarsPadding().padding(start = 24.dp, end = 24.dp, bottom = 30.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)) {
                if (notebook.error.isNotBlank()) Text(notebook.error, color = scheme.error)
                if (section == "Commit") Spacer(Modifier.height(10.dp))
                CourseScreens(notebook, data)
            }
        }
        return
    }
    if (data != null && section == "Reader") {
        notebook.reader?.let { reader ->
            Box(Modifier.fillMaxSize().navigationBarsPadding().windowInsetsPadding(WindowInsets.displayCutout.only(WindowInsetsSides.Horizontal))) {
                val contentTop = WindowInsets.safeDrawing.asPaddingValues().calculateTopPadding()
                // With tools shown, the page starts below the top inset plus 48dp; without them it
                // starts at 0dp.
                LessonPage(reader, { notebook.saveScroll(reader) }, if (showTools) contentTop + 48.dp else 0.dp) { notebook.event(reader, it) }
                if (showTools) {
                    ReaderTools(
                        getCourseName(data.getJSONObject("course")),
                        { if (!notebook.busy) notebook.back() },
                        { outlineOpen.value = true }
                    )
                }
            }
        }
        // This sits outside the reader block, so the outline sheet can open even when there is no
        // reader.
        if (outlineOpen.value) OutlineSheet(notebook, data) { outlineOpen.value = false }
        return
    }
    val railWidth = 1.5f

    if (data != null && section == "Courses") {
        CatalogPage(notebook, data)
        return
    }
    // With no data, nothing is drawn.
    data?.let {
        val scroll = rememberScrollState()
        Column(Modifier.widthIn(max = 760.dp).fillMaxSize()
            .drawBehind {
                if (wideLayout) {
                    val x = 24.dp.toPx()
                    // The rail sits at x = 24dp, inside the 38dp start padding used in wide
                    // layout.
                    drawLine(scheme.outlineVariant, Offset(x, 0f), Offset(x, size.height), railWidth.dp.toPx())
                }
            }
            .verticalScroll(scroll)
            .padding(start = if (wideLayout) 38.dp else 20.dp, top = if (section == "Today") 4.dp else 12.dp, end = 20.dp, bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            when (section) {
                "Today" -> Today(notebook, it); "Shelf","Keep","Mine" -> Browse(notebook, it)
                "You","Bookplate" -> YouScreens(notebook, it)
                "Course","Commit","Receipt","Certificate" -> CourseScreens(notebook, it)
                else -> AccountScreens(notebook, it) { updates.checkForUpdate(true) }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}
