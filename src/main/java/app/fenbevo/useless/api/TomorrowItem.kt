package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

/**
 * Fields defaulting to null may be absent from the payload and still deserialize.
 */
@Serializable
data class TomorrowItem(
    val course: CourseCard,
    val lesson: LessonRef,
    val ready: Boolean,
    val pageId: String? = null,
    val deliverAt: String? = null,
    /** The reminder toggle; [reminds] treats a missing value as true. */
    val remind: Boolean? = null,
) {
    val reminds: Boolean get() = remind ?: true
}
