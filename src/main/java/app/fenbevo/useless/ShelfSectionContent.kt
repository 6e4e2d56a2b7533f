/*
 * Renders the lazy-list entry at an index as a BookSection for one shelf object, with the shelf's
 * "title" as the label, its course ids looked up in books, and a ShelfOpener as go.
 */
package app.fenbevo.useless

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

private class ShelfSectionContent(
    private val items: List<Any?>,
    private val notebook: Notebook,
    private val books: Map<String, Any>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index] as JSONObject
        BookSection(
            notebook = notebook,
            label = item.text("title"),
            books = item.strings("courseIds").mapNotNull { id -> books[id] as JSONObject? },
            go = remember(notebook, item) { ShelfOpener(notebook, item) },
        )
    }
}
