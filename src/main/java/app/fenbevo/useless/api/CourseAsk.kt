package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

/**
 * All three fields lack defaults, so decoding fails if any is missing.
 */
@Serializable
data class CourseAsk(
    val course: CourseCard,
    val askedOn: String,
    val ready: Boolean
)
