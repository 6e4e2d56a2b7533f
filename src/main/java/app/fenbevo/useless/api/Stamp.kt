/*
 * Serializable day record whose kind defaults to lesson when absent and whose count n may be null.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

@Serializable
data class Stamp(val day: String, val kind: Kind = Kind.lesson, val n: Int? = null) {
    @Serializable
    enum class Kind { lesson, off }
}
