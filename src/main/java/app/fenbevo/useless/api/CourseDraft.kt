/*
 * Serializable draft state of a course, holding one required requested flag.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

/**
 * With no default, decoding fails if requested is missing.
 */
@Serializable
data class CourseDraft(
    val requested: Boolean,
)
