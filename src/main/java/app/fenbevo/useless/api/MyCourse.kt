/*
 * Serializable pairing of a CourseCard with its Commitment, decoded together as one object.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

@Serializable
data class MyCourse(
    val course: CourseCard,
    val commitment: Commitment,
)
