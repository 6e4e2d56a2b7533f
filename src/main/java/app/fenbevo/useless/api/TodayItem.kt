package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

/** One commitment for today.  `state` defaults to pending; a missing `remind`
 *  counts as true in [reminds]. */
@Serializable
data class TodayItem(
    val commitmentId: String,
    val course: CourseCard,
    val lesson: LessonRef,
    val state: State = State.pending,
    val pageId: String? = null,
    val deliverAt: String? = null,
    val remind: Boolean? = null,
) {
    val reminds: Boolean get() = remind ?: true

    /**
     * Constants serialize by name, so renaming one changes the accepted wire value and breaks
     * decoding.
     */
    @Serializable
    enum class State { ready, done, pending }
}
