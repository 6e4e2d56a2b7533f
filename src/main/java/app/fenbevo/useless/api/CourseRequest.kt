/*
 * A serializable course request in which status defaults to checking and only id, text and
 * createdOn must be given.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

@Serializable
data class CourseRequest(
    val id: String,
    val text: String,
    val status: Status = Status.checking,
    val courseId: String? = null,
    val courseTitle: String? = null,
    val message: String? = null,
    val reason: String? = null,
    val createdOn: String,
    val about: RequestAbout? = null,
    val events: List<RequestEvent>? = null
) {
    /**
     * kotlinx serialization writes and reads these constants by their exact lowercase names.
     */
    @Serializable
    enum class Status {
        checking,
        queued,
        ready,
        exists,
        declined,
        review
    }
}
