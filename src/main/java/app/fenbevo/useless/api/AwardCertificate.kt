/*
 * Pairs a Certificate with an integer done count and a finished flag, all serialized together.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

@Serializable
data class AwardCertificate(
    val certificate: Certificate,
    val done: Int,
    val finished: Boolean,
)
