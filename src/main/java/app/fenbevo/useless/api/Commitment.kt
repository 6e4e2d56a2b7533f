/*
 * Serializable record of a commitment to a course, tracking progress, days off and stamps, with
 * flags derived from its status.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

@Serializable
data class Commitment(
    val id: String,
    val courseId: String,
    val status: Status = Status.stopped,
    val committedOn: String,
    val startN: Int,
    val startsOn: String,
    val dueOn: String,
    val daysOff: Int,
    val daysOffUsed: Int,
    val deliverAt: String,
    val remind: Boolean? = null,
    val done: Int,
    val total: Int,
    val stamps: List<Stamp>,
    val endedOn: String? = null,
) {
    /**
     * Constant names are lowercase, so they serialize as written; a missing status decodes as
     * stopped.
     */
    @Serializable
    enum class Status { active, kept, finished, stopped, lapsed }

    val isActive: Boolean get() = status == Status.active
    val reminds: Boolean get() = remind ?: true // default true (only an explicit `false` turns it off)
    /**
     * Counts both kept and finished as finished; lapsed and stopped do not.
     */
    val isFinished: Boolean get() = status == Status.kept || status == Status.finished
}
