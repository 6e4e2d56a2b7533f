/*
 * Serializable result holding a Commitment, a Today and two flags.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

/**
 * All four fields lack defaults, so decoding needs every key.
 */
@Serializable
data class CommitResult(val commitment: Commitment, val today: Today, val first: Boolean, val showPlusIntro: Boolean)
