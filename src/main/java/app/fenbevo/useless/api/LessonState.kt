/*
 * Five serializable lesson states, encoded by their lowercase constant names.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

@Serializable
enum class LessonState { open, done, tomorrow, pending, locked }
