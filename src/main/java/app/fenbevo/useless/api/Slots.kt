/*
 * Serializable slot usage; used and keepChoiceDue are required, other absent fields decode as
 * null.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

@Serializable
data class Slots(
  val limit: Int? = null,
  val used: Int,
  val firstWeekEndsOn: String? = null,
  val keepChoiceDue: Boolean,
  val nextCommitOn: String? = null,
)
