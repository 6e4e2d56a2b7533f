/*
 * Serializable value pairing a Commitment with a Today; neither may be absent.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

@Serializable
data class CourseTimeResult(
    val commitment: Commitment,
    val today: Today,
)
