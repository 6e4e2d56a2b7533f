/*
 * Fetches the JSON for one screen, chosen by the screen's name, and writes it with related side
 * data into the shared notebook. Storing the main result, setting reader state, reporting errors,
 * applying supplements and clearing the loading flag each happen only while the notebook's
 * revision still equals the version captured at creation. A superseded job still makes its
 * requests but leaves those values alone. Supplementary requests run after the main load, and
 * their I/O or cloud failures are ignored.
 */
package app.fenbevo.useless

import app.fenbevo.useless.api.Api
import app.fenbevo.useless.api.Home
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.CancellationException

// Loads the data for [target]; results only reach the notebook while its
// revision still equals [version].
internal class RefreshJob(
    private val target: Screen,
    private val notebook: Notebook,
    private val version: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The branch's value becomes the screen data. Names not listed fall through to obj().
            val data = when (target.name) {
                "Shelf", "Courses" -> notebook.library
                    .get("/catalog")
                    .also { notebook.catalog = it }

                "Mine", "Keep" -> notebook.library
                    .get("/me/courses")
                    .also { notebook.mine = it }

                "Course" -> notebook.library.get("/courses/${part(target.id)}")
                "Commit" -> {
                    // Today is fetched only when none is held yet. Its failure is swallowed so the
                    // terms request still runs.
                    if (notebook.today.length() == 0) {
                        runCatching { notebook.acceptToday(notebook.library.get("/today")) }
                    }
                    notebook.cloud.json("/courses/${part(target.id)}/terms")
                }

                "Today" -> notebook.library
                    .get("/today")
                    .also(notebook::acceptToday)

                "Plus" -> notebook.library
                    .get("/me")
                    .also { notebook.me = it }

                "You" -> notebook.library.get("/me/awards")
                "Settings" -> notebook.library
                    .get("/today")
                    .also(notebook::acceptToday)
                    .getJSONObject("me")

                "Certificate" -> notebook.library.get("/courses/${part(target.id)}/certificate")
                "Bookplate" -> {
                    // With limit 2 only the first colon splits. For example, "course:a:b" gives
                    // "course" and "a:b", so the path is /courses/ plus part("a:b") plus
                    // /bookplate. Any other prefix uses /requests/, and a missing id part becomes
                    // "".
                    val parts = target.id.split(":", limit = 2)
                    notebook.cloud.json(
                        (if (parts[0] == "course") "/courses/" else "/requests/") +
                            part(parts.getOrElse(1) { "" }) + "/bookplate",
                    )
                }

                "Requests", "Request" -> notebook.library.get("/requests")

                "WishMade" -> notebook.submittedWish
                    ?.takeIf { it.text("id") == target.id }
                    ?: notebook.library.get("/requests").rows("requests")
                        .firstOrNull { it.text("id") == target.id }
                    ?: obj()

                "Receipt" -> notebook.receipt ?: obj()
                "Reader" -> {
                    // getString throws if pageId is absent, and the catch below reports it as a
                    // "lesson" error.
                    val opened = notebook.library.open(target.id)
                    val pageId = opened.getString("pageId")
                    val owner = notebook.cloud.owner
                    val page = ReaderPage(
                        owner,
                        opened,
                        notebook.library.page(pageId),
                        notebook.library.cache,
                    )
                    // The page, reading timer and flags are set only while this job is current.
                    if (notebook.revision == version) {
                        notebook.reader = page
                        notebook.readingScreen = target
                        notebook.readingSince = System.currentTimeMillis()
                        notebook.readingDone = false
                    }
                    opened
                }
                else -> obj()
            }
            // Not reached if any branch threw, so a failed load keeps the previous data.
            if (notebook.revision == version) notebook.data = data
            // Request lists that reference courses need the catalog, which is fetched once when
            // empty. Failures here leave the catalog empty.
            if ((target.name == "Requests" || target.name == "Request") &&
                notebook.catalog.length() == 0 &&
                data.rows("requests").any { !it.isNull("courseId") }
            ) {
                try {
                    val catalog = notebook.library.get("/catalog")
                    if (notebook.revision == version) notebook.catalog = catalog
                } catch (error: CancellationException) {
                    throw error
                } catch (error: IOException) {
                } catch (error: CloudFailure) {
                }
            }
            // The You screen also wants today, fetched only if missing and ignored on failure.
            if (target.name == "You" && notebook.today.length() == 0) {
                runCatching { notebook.library.get("/today") }
                    .getOrNull()
                    ?.let { if (notebook.revision == version) notebook.acceptToday(it) }
            }
            if (target.name == "Courses") {
                supplement(version, "/today", notebook::acceptToday)
            }
            // Runs after every successful main load, including Mine and Keep, which just fetched
            // the same path.
            supplement(version, "/me/courses") { notebook.mine = it }
            // When the data carries a non-empty lang, the home for that language is requested. If
            // decoding fails, the stored home is left unchanged.
            val lang = data.text("lang")
            if (lang.isNotEmpty()) {
                supplement(version, "/me/home?lang=${part(lang)}") {
                    val home = runCatching {
                        Api.json.decodeFromString(Home.serializer(), it.toString())
                    }.getOrNull()
                    if (home != null) notebook.home = lang to home
                }
            }
            if (target.name == "Today") notebook.backgroundSync(data, version)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Stale jobs stay silent, so only the current screen shows an error.
            if (notebook.revision == version) {
                notebook.report(error, if (target.name == "Reader") "lesson" else "load")
            }
        } finally {
            // Guarded so a stale job finishing late cannot clear the flag of a newer load.
            if (notebook.revision == version) notebook.loading = false
        }
    }

    /**
     * Fetches path and applies it only if the job is still current. Cancellation propagates, while
     * I/O and cloud failures are dropped, leaving the earlier value in place.
     */
    private suspend fun supplement(version: Int, path: String, apply: (JSONObject) -> Unit) {
        try {
            val value = notebook.library.get(path)
            if (notebook.revision == version) apply(value)
        } catch (error: CancellationException) {
            throw error
        } catch (error: IOException) {
        } catch (error: CloudFailure) {
        }
    }
}
