/*
 * Serializable list of course ids with availability; missing q decodes as null.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

@Serializable
data class SimilarCourses(
  val q: String? = null,
  val courseIds: List<String>,
  val available: Boolean,
)
