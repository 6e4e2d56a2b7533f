/*
 * Serializable model wrapping one boolean ok flag, encoded as a single field.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

@Serializable
data class Ok(val ok: Boolean)
