/*
 * Groups a list of AwardCertificate entries and a list of Bookplate entries into one serializable
 * value; either list may be empty.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

@Serializable
data class Awards(
    val certificates: List<AwardCertificate>,
    val bookplates: List<Bookplate>,
)
