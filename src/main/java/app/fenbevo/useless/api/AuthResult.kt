/*
 * Carries a token string together with a Me value as one record that kotlinx.serialization can
 * encode and decode.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

@Serializable
data class AuthResult(val token: String, val me: Me)
