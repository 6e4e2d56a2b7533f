package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

/**
 * Error body returned by the backend: `error` is a required error code,
 * `message` and `availableOn` are optional.
 */
@Serializable
data class ApiError(
    val error: String,
    val message: String? = null,
    val availableOn: String? = null,
)
