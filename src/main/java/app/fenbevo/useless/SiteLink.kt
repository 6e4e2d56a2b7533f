package app.fenbevo.useless

/**
 * A course link, optionally pointing at one of its lessons.
 */
data class SiteLink(val courseId: String, val lesson: Int? = null)
