package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

/** Lapsed courses plus an optional suggested course. */
@Serializable
data class Returning(
    val lapsed: List<MyCourse>,
    val suggestion: CourseCard? = null,
)
