package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

/**
 * Null-defaulted fields may be absent from the payload; course, outline and saved are required.
 * Bookmarked is true whenever bookmark is set, even if saved is false.
 */
@Serializable
data class CourseDetail(
    val course: CourseCard,
    val outline: List<OutlineItem>,
    /** Optional committed-state envelope; null when absent. */
    val commitment: Commitment? = null,
    val saved: Boolean,
    /** Bookmark value; null when the course has none. */
    val bookmark: String? = null,
    /** Draft state of the course; null when absent. */
    val draft: CourseDraft? = null,
    /** Whether the user committed before; null when absent. */
    val committedBefore: Boolean? = null,
    /** Wish info; null when absent. */
    val wishedBy: WishedBy? = null,
) {
    // Prefer bookmark. If bookmark != null → true. Fallback to saved.
    val bookmarked: Boolean get() = bookmark != null || saved
}
