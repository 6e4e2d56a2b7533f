/*
 * Serializable payload with a required accepted count; done may be absent and then decodes as
 * null.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

@Serializable data class EventsResult(
    val accepted: Int,
    val done: DoneResult? = null,
)
