/*
 * Renders the wish entry screen from a Notebook's state and sends every user action back to
 * Notebook methods: editDraft, submit and pickSimilar. When the notebook holds similar-course
 * matches, a list of those courses replaces the form entirely. Otherwise the form's heading,
 * label, placeholder and help text switch on whether requestAbout is set and on its "kind" field.
 * The only thing kept across recompositions is a remembered reference to editDraft.
 */
package app.fenbevo.useless

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.fenbevo.useless.api.wishLimit

/** Enter a wish, or — with a request attached — the feedback on that request. */
@Composable
fun WishComposer(notebook: Notebook) {
    // A null value means a plain wish; a non-null value means feedback on that request.
    val about = notebook.requestAbout
    // Duplicate prevention: similar courses show first, with a one-tap way to
    // pick one instead of asking again.
    if (notebook.matches.isNotEmpty()) {
        Title(stringResource(R.string.wish_suggested), 28)
        // The trimmed draft is shortened for display, so 75 characters become the first 60 plus an
        // ellipsis (61 in all), while 40 characters stay whole.
        val idea = notebook.draft.trim().let { if (it.length > 60) it.take(60) + "…" else it }
        Note(stringResource(R.string.wish_similar_courses, idea))
        // Course rows are indexed by "id" so that the match ids can be looked up. Ids with no
        // course row are dropped by mapNotNull, and duplicate ids keep the last row.
        val courses = notebook.catalog.rows("courses").associateBy { it.text("id") }
        notebook.matches.mapNotNull { courses[it] }.forEach { course ->
            CourseLine(
                notebook,
                course,
                select = { notebook.pickSimilar(course.text("id")) }
            )
        }
        // This button is enabled whenever the notebook is not busy. Unlike the main button below,
        // it does not check for a blank draft.
        Action(
            stringResource(R.string.wish_send_anyway),
            !notebook.busy,
            click = { notebook.submit() }
        )
        // The unchanged draft goes back through editDraft. The form reappears only once matches is
        // empty.
        Link(stringResource(R.string.wish_edit), click = { notebook.editDraft(notebook.draft) })
        // The early return keeps the form from being drawn below the list.
        return
    }
    Title(
        when (about?.text("kind")) {
            "outline" -> stringResource(R.string.wish_outline_heading)
            "another" -> stringResource(R.string.wish_another_heading)
            else -> stringResource(R.string.wish_compose_heading)
        },
        29
    )
    // A missing or blank course title shows no note.
    about?.text("courseTitle")?.ifBlank { null }?.let { Note(it) }
    val draft = notebook.draft
    // Keyed on notebook, this keeps the same bound reference across recompositions until a
    // different notebook instance arrives.
    val editDraft = remember(notebook) { notebook::editDraft }
    OutlinedTextField(
        value = draft,
        onValueChange = editDraft,
        modifier = Modifier.fillMaxWidth(),
        label = {
            Text(
                if (about == null) {
                    stringResource(R.string.wish_field_wish)
                } else {
                    stringResource(R.string.wish_field_feedback)
                }
            )
        },
        placeholder = {
            Text(
                when (about?.text("kind")) {
                    "outline" -> stringResource(R.string.wish_outline_hint)
                    "another" -> stringResource(R.string.wish_another_hint)
                    else -> stringResource(R.string.wish_topic_hint)
                }
            )
        },
        minLines = 3,
        maxLines = 6,
        shape = RoundedCornerShape(16.dp)
    )
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            if (about != null) {
                stringResource(R.string.wish_human_review)
            } else {
                stringResource(R.string.wish_topic_help)
            },
            Modifier.weight(1f),
            color = quiet,
            fontSize = 13.sp,
            lineHeight = 18.sp
        )
        // The counter counts every character, whitespace included. Nothing here stops input from
        // going past wishLimit.
        Meta("${notebook.draft.length}/$wishLimit")
    }
    // A whitespace-only draft keeps the button disabled.
    Action(
        if (about != null) stringResource(R.string.wish_send) else stringResource(R.string.wish_submit),
        !notebook.busy && notebook.draft.isNotBlank(),
        click = { notebook.submit() }
    )
    if (about == null) {
        Note(stringResource(R.string.wish_free_courses))
        Meta(stringResource(R.string.wish_ideas))
        // English ideas are shown when "lang" starts with "en", such as "en" or "en-GB". A chosen
        // idea goes straight into editDraft.
        WishIdeas(notebook.me.text("lang").startsWith("en"), notebook::editDraft)
        Meta(stringResource(R.string.wish_next))
        WishTrack("draft")
        Note(stringResource(R.string.wish_follow))
    }
}
