package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

/// One ``ApiError`` together with the status code it came with.
@Serializable
data class RecordedError(
    val status: Int,
    val body: ApiError,
)
