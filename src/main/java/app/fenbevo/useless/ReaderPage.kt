/*
 * Wraps one page item and its HTML for an owner, restoring the saved scroll position and per-page
 * state from the reading cache when it is built.
 */
package app.fenbevo.useless

import org.json.JSONObject

class ReaderPage(val owner: String, val item: JSONObject, val html: String, cache: ReadingCache) {
    val id: String = item.getString("pageId")
    var scrollY = cache.get(owner, "scroll/$id")?.toIntOrNull() ?: 0
    var state = obj()
        private set

    init {
        reloadState(cache)
    }

    fun reloadState(cache: ReadingCache) {
        state = cache.record(owner, "state/$id") ?: obj()
        // Marks the page done when the item says so, even if the cached state lacks the flag.
        if (item.optBoolean("done") || item.text("state") == "done") state.put("done", true)
    }
}
