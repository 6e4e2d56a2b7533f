/*
 * Serializable payload holding one string, sentTo, which must be present when decoded.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

@Serializable data class EmailSent(val sentTo: String)
