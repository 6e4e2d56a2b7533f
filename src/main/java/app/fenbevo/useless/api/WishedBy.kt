/*
 * Holds an optional name, an Int and a Boolean for kotlinx serialization.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

/**
 * When decoding, only name may be absent and then defaults to null.
 */
@Serializable
data class WishedBy(
    val name: String? = null,
    val others: Int,
    val mine: Boolean,
)
