/*
 * Serializable page result carrying course, lesson and done flag; a missing commitmentId decodes
 * as null.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

@Serializable
data class OpenResult(
    val pageId: String,
    val course: CourseCard,
    val lesson: LessonRef,
    val commitmentId: String? = null,
    val done: Boolean,
)
