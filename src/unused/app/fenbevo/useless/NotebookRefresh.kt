/*
 * Loads the data for one screen and hands it to the shared notebook, choosing a library or cloud
 * path by the screen's name, or reusing values the notebook already holds. The version given at
 * construction is compared with the notebook's revision before the final setData, the extra
 * fetches, error reporting and clearing the loading flag, so a refresh that is no longer current
 * leaves those alone. Cancellation is rethrown, and any other exception is reported.
 */
package app.fenbevo.useless

import java.io.IOException
import java.util.concurrent.CancellationException
import org.json.JSONObject

class NotebookRefresh(
    private val target: Screen,
    private val notebook: Notebook,
    private val version: Int,
) {
    suspend fun run() {
        try {
            // Updates made inside these branches, such as acceptToday, catalog, setMine, setMe and
            // the reader state, run before any revision check, so they apply even to a refresh
            // that is no longer current.
            val data = when (target.name) {
                "Today" -> {
                    val data = notebook.library.get("/today")
                    notebook.acceptToday(data)
                    data
                }

                "Courses", "Shelf", "Search" -> {
                    val data = notebook.library.get("/catalog")
                    notebook.catalog = data
                    data
                }

                "Request", "Requests" -> notebook.library.get("/requests")
                "WishMade" -> notebook.submittedWish?.takeIf { text(it, "id") == target.id }
                    ?: rows(notebook.library.get("/requests"), "requests")
                        .firstOrNull { text(it, "id") == target.id }
                    ?: obj()

                "Mine", "Keep" -> {
                    val data = notebook.library.get("/me/courses")
                    notebook.setMine(data)
                    data
                }

                "Commit" -> notebook.cloud.json("/courses/${part(target.id)}/terms")
                "Settings", "Plus" -> {
                    val data = notebook.library.get("/me")
                    notebook.setMe(data)
                    data
                }

                "Course" -> notebook.library.get("/courses/${part(target.id)}")
                "Reader" -> {
                    val data = notebook.library.open(target.id)
                    // getString throws when "pageId" is absent, and the outer catch then reports
                    // that exception.
                    val page = data.getString("pageId")
                    notebook.setHtml(notebook.library.page(page))
                    notebook.lessonState =
                        notebook.library.cache.record(notebook.cloud.owner, "state/$page") ?: obj()
                    if (data.optBoolean("done") || text(data, "state") == "done") {
                        notebook.lessonState.put("done", true)
                    }
                    // A scroll value that is missing or not numeric, for example "abc", starts the
                    // page at 0.
                    notebook.initialScroll =
                        (notebook.library.cache.get(notebook.cloud.owner, "scroll/$page")?.toIntOrNull()
                            ?: 0)
                    data
                }

                "Certificate" -> notebook.library.get("/courses/${part(target.id)}/certificate")
                "Receipt" -> notebook.receipt ?: obj()
                else -> obj()
            }
            if (notebook.revision == version) notebook.setData(data)
            // The catalog is fetched only if it is still empty and at least one request has a
            // non-null courseId; a failed fetch is dropped without being reported.
            if (target.name in setOf("Requests", "Request") && notebook.catalog.length() == 0 && rows(
                    data,
                    "requests"
                ).any { !it.isNull("courseId") }
            ) {
                try {
                    val catalog = notebook.library.get("/catalog")
                    if (notebook.revision == version) notebook.catalog = catalog
                } catch (_: IOException) {
                } catch (_: CloudFailure) {
                }
            }
            // Both extra loads go through supplement, so a network or cloud failure there does not
            // replace the data already set for Courses.
            if (target.name == "Courses") {
                supplement("/today") {
                    notebook.acceptToday(it)
                }
                supplement("/me/courses") { notebook.setMine(it) }
            }
            if (target.name == "Today") notebook.backgroundSync(data, version)
            if (target.name == "Search" && notebook.query.isNotBlank()) notebook.search(notebook.query)
        } catch (cancelled: CancellationException) {
            // Cancellation propagates instead of being reported.
            throw cancelled
        } catch (error: Exception) {
            if (notebook.revision == version) notebook.report(error)
        } finally {
            // Runs after success, failure or cancellation, but only clears the loading flag for
            // the current revision.
            if (notebook.revision == version) notebook.setLoading(false)
        }
    }

    // Loads extra data; network and cloud failures are ignored.
    private suspend fun supplement(path: String, apply: (JSONObject) -> Unit) {
        try {
            val data = notebook.library.get(path)
            if (notebook.revision == version) apply(data)
        } catch (_: IOException) {
        } catch (_: CloudFailure) {
        }
    }
}
