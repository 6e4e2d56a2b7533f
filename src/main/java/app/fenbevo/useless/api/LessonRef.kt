/*
 * Serializable lesson record tied to a course by courseId; fact may be absent and defaults to
 * null.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

@Serializable
data class LessonRef(
    val id: String,
    val courseId: String,
    val n: Int,
    val title: String,
    val minutes: Int,
    val fact: String? = null,
)
