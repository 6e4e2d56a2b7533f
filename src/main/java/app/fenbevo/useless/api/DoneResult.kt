/*
 * Serializable value where course, lesson, today and invite are required; commitment, next,
 * tomorrow and finished default to null when absent.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

@Serializable
data class DoneResult(
    val course: CourseCard,
    val lesson: LessonRef,
    val today: Today,
    val commitment: Commitment? = null,
    val next: TodayItem? = null,
    val tomorrow: TomorrowItem? = null,
    val finished: Finished? = null,
    val invite: Boolean,
)
