/*
 * Serializable holder of six course lists, with CourseCard or MyCourse entries grouped by status.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

@Serializable
data class MyCourses(
    val wished: List<CourseCard> = emptyList(),
    val requested: List<CourseCard> = emptyList(),

    val running: List<MyCourse>,
    val kept: List<MyCourse>,
    val stopped: List<MyCourse>,
    val saved: List<CourseCard>
)
