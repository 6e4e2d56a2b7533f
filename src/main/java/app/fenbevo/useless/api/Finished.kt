/*
 * Serializable payload whose four fields have no defaults, so each must be present when decoded.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

@Serializable data class Finished(
    val kept: Boolean,
    val lessons: Int,
    val days: Int,
    val suggestions: List<CourseCard>,
)
