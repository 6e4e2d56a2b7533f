package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

/** Сегодняшний трек. */
@Serializable
data class Pick(
    val day: String,
    val course: CourseCard,
    val lesson: LessonRef,
    val done: Boolean,
    val committed: Boolean,
)
