package app.fenbevo.useless

import android.content.Context
import android.content.Intent
import java.net.URI
import java.util.Locale

// Parsing and sharing of course links on the site.

const val SITE_URL = "https://courses.example"

private val courseIdPattern = Regex("[A-Za-z0-9_.-]{1,100}")

fun courseUrl(courseId: String): String = "$SITE_URL/c/$courseId"

// Accepts http(s) links to the site of the form /c/<courseId> or /c/<courseId>/1.
fun parseSiteLink(url: String?): SiteLink? {
    if (url.isNullOrBlank()) return null
    // A malformed URI returns null instead of throwing.
    val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return null
    if (uri.scheme?.lowercase(Locale.ROOT) !in setOf("https", "http")) return null
    val host = uri.host?.lowercase(Locale.ROOT) ?: return null
    if (host != "courses.example" && host != "www.courses.example") return null
    val segments = uri.path.orEmpty().split('/').filter { it.isNotEmpty() }
    if (segments.size < 2 || segments[0] != "c") return null
    // The id must match the pattern and contain a character other than a dot, so the path segments
    // "." and ".." are rejected.
    val courseId = segments[1].takeIf { id ->
        courseIdPattern.matches(id) && id.any { it != '.' }
    } ?: return null
    // Optional third segment "1": /c/<course>/1.
    val lesson = segments.getOrNull(2)?.takeIf {
        // lesson is 1 only when "1" is the last of exactly three segments. Any other tail leaves it
        // null but still returns the link.
        segments.size == 3 && it == "1"
    }?.let { 1 }
    return SiteLink(courseId, lesson)
}

fun shareCourse(context: Context, courseId: String, name: String?) {
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, courseUrl(courseId))
    if (!name.isNullOrBlank()) send.putExtra(Intent.EXTRA_TITLE, name)
    context.startActivity(Intent.createChooser(send, null))
}
