package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

/**
 * A request-quota snapshot. Only [limit] and [resetsOn] are optional.
 */
@Serializable
data class RequestQuota(
    val kind: String,
    val limit: Int? = null,
    val used: Int,
    val resetsOn: String? = null,
)
