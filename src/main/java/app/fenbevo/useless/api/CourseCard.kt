package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

/**
 * A course card.
 *
 * `name`, `style`, `tone` and `flag` are optional and default to null.
 */
@Serializable
data class CourseCard(
    val id: String,
    val lang: String,
    val title: String,
    val name: String? = null,
    val blurb: String,
    val shelf: String,
    val lessons: Int,
    val minutes: Int,
    val style: String? = null,
    val tone: String? = null,
    val flag: String? = null,
) {
    /** The name if one is set, otherwise the title. */
    val displayName: String get() = name ?: title
}
