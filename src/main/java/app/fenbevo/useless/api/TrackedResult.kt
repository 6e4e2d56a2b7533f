/*
 * Holds one integer field, accepted, as a kotlinx.serialization data class.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

@Serializable data class TrackedResult(val accepted: Int)
