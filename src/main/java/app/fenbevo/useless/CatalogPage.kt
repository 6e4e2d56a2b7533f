/*
 * Builds the home catalog screen from a catalog JSON and a Notebook, resolving every course id
 * against the catalog's "courses" list so that ids not in the catalog are dropped. CatalogPage
 * lays out one lazy column from top to bottom: a header with a language menu, today's pick, course
 * rows, the user's own courses, a request card, grouped shelves and footer links. BookSection and
 * ShelfRow draw horizontal course strips, PickHero draws the highlight card, and CategoryRow draws
 * one shelf link. Every tap navigates through notebook.go with a destination name and, where
 * needed, an id.
 */
package app.fenbevo.useless

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun CatalogPage(notebook: Notebook, catalog: JSONObject) {
    // This id-to-course map is recomputed only when the catalog changes. If two courses share an
    // id, associateBy keeps the later one.
    val courses = remember(catalog) { catalog.rows("courses").associateBy { it.text("id") } }
    val rows = homeRows(notebook, catalog)
    // Entries may wrap the course under "course" or be the course itself. The four lists are read
    // in this order and distinctBy keeps the first hit, so a course that is both running and saved
    // sits at its running position.
    val mine = remember(notebook.mine, courses) {
        listOf("running", "saved", "kept", "stopped").flatMap { notebook.mine.rows(it) }
            .mapNotNull { v -> val c = v.optJSONObject("course") ?: v; courses[c.text("id")] }
            .distinctBy { it.text("id") }
    }
    // Today's pick is only shown when its course is part of this catalog.
    val pick = notebook.today.optJSONObject("pick")
        ?.takeIf { courses.containsKey(it.getJSONObject("course").text("id")) }

    LazyColumn(
        modifier = Modifier.widthIn(max = 760.dp).fillMaxSize(),
        contentPadding = PaddingValues(top = 12.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(28.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
                Box(Modifier.weight(1f)) { Title(stringResource(R.string.notebook_courses)) }
                // The menu's open state belongs to the header item and resets if that item leaves
                // composition.
                var langMenu by remember { mutableStateOf(false) }
                Box {
                    // Any language code other than "en" shows the Chinese label.
                    Link(if (catalog.text("lang") == "en") "English ▾" else "简体中文 ▾") { langMenu = true }
                    DropdownMenu(expanded = langMenu, onDismissRequest = { langMenu = false }) {
                        listOf("zh-Hans" to "简体中文", "en" to "English").forEach { (code, name) ->
                            DropdownMenuItem(
                                text = { Text(name) },
                                onClick = { langMenu = false; if (code != catalog.text("lang")) notebook.prefs(obj("lang" to code)) },
                            )
                        }
                    }
                }
            }
        }
        // With an empty catalog, the empty note takes the place of content, and the request card
        // and footer below are also hidden.
        if (courses.isEmpty())
            item { FriendsEmptyState() }
        if (pick != null)
            item { PickHero(notebook, pick) }

        // Called at most once: either before the loop when nothing is ranked, or at the single
        // index equal to rankedIndex.
        fun myCourses() {
            // This item has no key, and it is skipped when the user has no catalog courses.
            if (mine.isNotEmpty())
                item { BookSection(notebook, "Your courses", mine) { notebook.go("Mine") } }
        }

        // "Your courses" follows the first ranked row, or leads when no row is ranked.
        val rankedIndex = rows.indexOfFirst { it.ranked }
        if (rankedIndex < 0) myCourses()
        rows.forEachIndexed { index, row ->
            val books = row.courseIds.mapNotNull { courses[it] }
            if (books.isNotEmpty())
                // Lazy keys must be unique within the column, so row keys must not repeat.
                item(key = "row/" + row.key) {
                    BookSection(
                        notebook,
                        row.title(courses),
                        books,
                        row.sub.orEmpty(),
                        row.large == true,
                        row.ranked,
                    ) { notebook.go("Shelf", "row/" + row.key) }
                }
            if (index == rankedIndex) myCourses()
        }

        // The request card needs both email support on the notebook and at least one course in the
        // catalog.
        if (notebook.emailAvailable && courses.isNotEmpty())
            item {
                Column(
                    Modifier.fillMaxWidth().padding(horizontal = 20.dp)
                        .background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(16.dp))
                        .padding(16.dp),
                ) {
                    Title(stringResource(R.string.notebook_can_t_find_your_course), 21)
                    Link(stringResource(R.string.wish_new_action)) { notebook.composeRequest() }
                }
            }

        val shelves = catalog.rows("shelves")
        // Groups and their shelves follow the saved home order, then the order of "groups". A shelf
        // whose group id matches no group is never shown, and a group with no shelves gets no title.
        val order = notebook.home?.second?.shelves
        for ((group, inGroup) in HomeOrder.shelves(catalog.rows("groups"), shelves, order, { it.text("id") }, { it.text("id") }, { it.text("group") })) {
            if (inGroup.isNotEmpty())
                item {
                    Box(Modifier.padding(horizontal = 20.dp)) { Title(group.text("title"), 27) }
                }
            // Shelves are keyed "shelf/" plus their id, which keeps them distinct from the "row/"
            // keys above.
            items(inGroup, key = { "shelf/" + it.text("id") }) {
                Box(Modifier.padding(horizontal = 20.dp)) { CategoryRow(notebook, it) }
            }
        }

        if (courses.isNotEmpty())
            item {
                Row(Modifier.padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Link(stringResource(R.string.notebook_your_courses)) { notebook.go("Mine") }
                    Link(stringResource(R.string.notebook_all_categories)) { notebook.go("Shelf") }
                }
            }
    }
}

@Composable
private fun PickHero(notebook: Notebook, pick: JSONObject) {
    // Both "course" and "lesson" are required here and throw if missing. When "done" is absent,
    // optBoolean gives false.
    val course = pick.getJSONObject("course")
    val lesson = pick.getJSONObject("lesson")
    val done = pick.optBoolean("done")
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp).objectCard(highlight)
            .clickable(role = Role.Button) {
                // A finished pick opens the course page; an unfinished one opens the reader on the
                // lesson.
                if (done) notebook.go("Course", course.text("id"))
                else notebook.go("Reader", lesson.text("id"))
            }
            .padding(18.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Minutes fall back to 0 when the lesson has none, giving "… 0 MIN".
            Text(
                "TODAY’S PICK · LESSON 1 · " + lesson.optInt("minutes") + " MIN",
                color = objectInk,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 15.sp,
            )
            Text(
                course.text("title"),
                color = objectInk,
                fontSize = 23.sp,
                fontWeight = FontWeight.Black,
                fontFamily = displayFamily(course.text("title")),
                lineHeight = 28.sp,
            )
            // The second name line is shown only when it would not repeat the title.
            if (course.courseName != course.text("title"))
                Text(course.courseName, color = objectInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(
                course.text("blurb"),
                color = objectInk,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
            )
            // The colours are inverted here (ink background, highlight text) to form a pill-shaped
            // button label. The whole card handles the tap.
            Text(
                if (done) "See the course" else "Read lesson 1",
                Modifier.padding(top = 6.dp)
                    .background(objectInk, RoundedCornerShape(50))
                    .padding(horizontal = 17.dp, vertical = 9.dp),
                color = highlight,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // The cover is 92 units wide, the same size unit ShelfRow uses.
        Cover(course, 92)
    }
}

@Composable
internal fun BookSection(
    notebook: Notebook,
    label: String,
    books: List<JSONObject>,
    sub: String = "",
    large: Boolean = false,
    ranked: Boolean = false,
    go: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The whole header row is the tap target for go, and its minimum height keeps it easy to
        // hit.
        Row(
            Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = go)
                .padding(horizontal = 20.dp).heightIn(min = 42.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(label, color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                if (sub.isNotBlank())
                    Text(sub, color = quiet, fontSize = 13.sp)
            }
            // The count covers only the courses passed in, which are those already resolved
            // against the catalog.
            Text(books.size.toString() + " courses  ›", color = quiet, fontSize = 13.sp)
        }
        // An inset of 20 lines the first cover up with the header's 20dp padding.
        ShelfRow(notebook, books, large, ranked, 20)
    }
}

@Composable
fun ShelfRow(
    notebook: Notebook,
    books: List<JSONObject>,
    large: Boolean = false,
    ranked: Boolean = false,
    inset: Int = 0,
) {
    // Covers and item columns share this width: 224 for large rows, 166 otherwise.
    val width = if (large) 224 else 166
    LazyRow(
        contentPadding = PaddingValues(horizontal = inset.dp),
        horizontalArrangement = Arrangement.spacedBy(if (large) 16.dp else 12.dp),
    ) {
        // Items are keyed by course id, so a list must not repeat an id.
        itemsIndexed(books, key = { _, c -> c.text("id") }) { index, c ->
            Column(
                Modifier.width(width.dp).clickable(role = Role.Button) { notebook.go("Course", c.text("id")) },
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Cover(c, width)
                Text(
                    if (ranked) "${index + 1}. " + c.text("title") else c.text("title"),
                    color = ink,
                    fontSize = if (large) 16.sp else 14.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}

@Composable
fun CategoryRow(notebook: Notebook, shelf: JSONObject) {
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button) { notebook.go("Shelf", shelf.text("id")) }
            .heightIn(min = 50.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(shelf.text("title"), Modifier.weight(1f), color = ink, fontSize = 17.sp)
        // This count is the raw length of the shelf's courseIds, including ids that have no course
        // in the catalog.
        Meta(shelf.strings("courseIds").size.toString() + "  ›")
    }
    // A rule follows every row, including the last one in a group.
    Rule()
}

@Composable
fun FriendsEmptyState() {
    Box(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
        // This shows only a text note, with no action attached.
        Note(stringResource(R.string.notebook_no_courses_in_this_language_yet))
    }
}
