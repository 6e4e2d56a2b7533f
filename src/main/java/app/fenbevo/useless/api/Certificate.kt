/*
 * Models one earned certificate as kotlinx-serializable data; holder and goal default to null, so
 * input may omit them, while the course card, lessons, finish date and wording must be present.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

/** One earned certificate. */
@Serializable
data class Certificate(
    val courseId: String,
    val lang: String,
    val holder: String? = null,
    val course: CourseCard,
    val goal: String? = null,
    val lessons: List<String>,
    val finishedOn: String,
    val text: Wording
) {
    /**
     * The certificate's display strings; none of the seven fields has a default, so decoding fails
     * when any is missing.
     */
    @Serializable
    data class Wording(
        val heading: String,
        val certify: String,
        val learned: String,
        val contents: String,
        val count: String,
        val finished: String,
        val disclaimer: String
    )
}
