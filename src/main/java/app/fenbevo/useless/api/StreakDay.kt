/*
 * Serializable day string with a state, which decodes as none when absent.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

@Serializable
data class StreakDay(
    val day: String,
    val state: State = State.none,
) {
    /**
     * Encoded by constant name, so renaming a constant changes the serialized value.
     */
    @Serializable
    enum class State { read, off, missed, today, future, none }
}
