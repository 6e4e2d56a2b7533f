/*
 * Serializable outline entry for one lesson; a missing state decodes as LessonState.locked.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

@Serializable
data class OutlineItem(val lesson: LessonRef, val state: LessonState = LessonState.locked)
