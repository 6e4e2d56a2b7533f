/*
 * Holds a request record as a serializable data class, with nested Wording carrying its text
 * strings.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

/**
 * Decoding fails if any property without a default is missing; only wisher and credit may be
 * absent.
 */
@Serializable
data class Bookplate(
    val requestId: String,
    val courseId: String,
    val lang: String,
    val mine: Boolean,
    val number: Int,
    val wisher: String? = null,
    val credit: String? = null,
    val course: CourseCard,
    val written: Boolean,
    val wishedOn: String,
    val grantedOn: String,
    val wanting: Int,
    val text: Wording,
) {
    /**
     * Only the last four strings may be absent from input; each then becomes null.
     */
    @Serializable
    data class Wording(
        val heading: String,
        val number: String,
        val presented: String,
        val reason: String,
        val status: String,
        val closing: String,
        val date: String,
        val wanting: String? = null,
        val because: String? = null,
        val dates: String? = null,
        val ready: String? = null,
    )
}
