package app.fenbevo.useless

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.fenbevo.useless.api.Api
import app.fenbevo.useless.api.Commitment
import kotlinx.serialization.decodeFromString
import org.json.JSONObject

/**
 * Key order sets the order of sections on the "Mine" screen, since mapOf keeps insertion order.
 * Each key is also the name of a row list in the data.
 */
val myCourseGroups = mapOf(
    "wished" to R.string.wish_wished,
    "requested" to R.string.group_requested,
    "running" to R.string.group_learning,
    "saved" to R.string.group_saved,
    "kept" to R.string.state_finished,
    "stopped" to R.string.state_stopped
)

val bookmarkGroups = setOf("wished", "requested", "saved")

val removableGroups = bookmarkGroups + "stopped"

// Rows with a "bookmark" group count as bookmarked when that group is a bookmark group;
// older rows only carry a "saved" flag.
fun JSONObject.isBookmarked(): Boolean =
    if (has("bookmark")) text("bookmark") in bookmarkGroups else optBoolean("saved")

@Composable
fun Browse(notebook: Notebook, data: JSONObject) {
    val screen = notebook.screen
    // If two courses share an id, the later row wins. Rebuilt only when data changes.
    val courses = remember(data) { rows(data, "courses").associateBy { it.text("id") } }

    when (screen.name) {
        "Shelf" -> {
            // A blank id lists all shelves and stops there.
            if (screen.id.isBlank()) {
                Title(stringResource(R.string.notebook_categories))
                Column {
                    rows(data, "shelves").forEach { CategoryRow(notebook, it) }
                }
                return
            }
            // "row/popular" looks up the home row with key "popular". A shelf id is tried only
            // when no home row matched.
            val home = if (screen.id.startsWith("row/")) {
                homeRows(notebook, data).firstOrNull { it.key == screen.id.removePrefix("row/") }
            } else {
                null
            }
            val shelf = if (home == null) {
                rows(data, "shelves").firstOrNull { it.text("id") == screen.id }
            } else {
                null
            }
            Title(
                home?.title(courses)
                    ?: shelf?.text("title")?.catalogLabel()
                    ?: stringResource(R.string.notebook_courses)
            )
            // Ids with no matching course are dropped, so the count shows only courses that can be
            // displayed.
            val matches = (home?.courseIds ?: shelf?.strings("courseIds").orEmpty())
                .mapNotNull { courses[it] }
            Text(
                stringResource(R.string.courses_count, matches.size),
                color = quiet,
                fontSize = 15.sp,
                modifier = Modifier.padding(top = 0.dp)
            )
            CourseGrid(notebook, matches, ranked = home?.ranked == true, second = true)
        }

        "Keep", "Mine" -> {
            val intake = screen.name == "Keep"
            Title(
                stringResource(
                    if (intake) R.string.choose_keep else R.string.notebook_your_courses
                )
            )
            // The intake screen shows only running courses and has no summary line.
            val groups = if (intake) listOf("running") else myCourseGroups.keys
            if (!intake) {
                // Empty groups are skipped. When all are empty, the joined text is blank and no
                // note is shown.
                groups
                    .filter { rows(data, it).isNotEmpty() }
                    .map {
                        val total = rows(data, it).size
                        val label = stringResource(myCourseGroups.getValue(it)).lowercase()
                        stringResource(R.string.group_count, total, label)
                    }
                    .joinToString(" · ")
                    .ifBlank { null }
                    ?.let { Note(it) }
            }
            groups.forEach { group ->
                val many = rows(data, group)
                if (many.isNotEmpty()) {
                    Meta(stringResource(myCourseGroups.getValue(group)).uppercase())
                    if (group in bookmarkGroups) {
                        CourseGrid(notebook, many, ranked = false, first = true)
                    } else {
                        many.forEach { item ->
                            val course = item.optJSONObject("course") ?: item
                            val raw = item.optJSONObject("commitment")
                            // A commitment that is missing or fails to decode gives null, and a
                            // plain cover-and-title card is shown instead of progress.
                            val plan = remember(raw) {
                                raw?.let {
                                    runCatching { Api.json.decodeFromString<Commitment>(it.toString()) }.getOrNull()
                                }
                            }
                            val content: @Composable (Modifier) -> Unit = { modifier ->
                                if (plan != null) {
                                    ProgressCard(plan, modifier, course)
                                } else {
                                    Row(
                                        modifier.quietCard().padding(12.dp),
                                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        Cover(course, 52, false)
                                        CardTitle(course.text("title"), Modifier.weight(1f))
                                    }
                                }
                            }
                            // On intake, tapping the whole card opens the course. Elsewhere the
                            // tile link handles it, and only "stopped" can be removed here,
                            // because bookmark groups take the grid branch.
                            if (intake) {
                                content(
                                    Modifier
                                        .fillMaxWidth()
                                        .clickable(role = Role.Button) { openCourse(notebook, course) }
                                )
                            } else {
                                CourseTileLink(notebook, course, removable = group in removableGroups) {
                                    content(Modifier.fillMaxWidth())
                                }
                            }
                        }
                    }
                }
            }
            // On intake this means there are no running courses.
            if (groups.none { rows(data, it).isNotEmpty() }) {
                Note(stringResource(R.string.mine_empty))
                Action(stringResource(R.string.wish_explore)) { notebook.tab("Courses") }
            }
        }
    }
}
