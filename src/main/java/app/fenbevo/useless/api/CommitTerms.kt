/*
 * Holds a course commitment's schedule and daily load as a serializable value, keeping dates as
 * unparsed strings.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

/**
 * blocked and certificate default to null, so decoding accepts input without them, while all other
 * fields are required.
 */
@Serializable
data class CommitTerms(
    val course: CourseCard,
    val startN: Int,
    val startsOn: String,
    val dueOn: String,
    val daysOff: Int,
    val lessons: Int,
    val dailyLessons: Int,
    val dailyMinutes: Int,
    val deliverAt: String,
    val blocked: String? = null,
    val me: Me,
    val certificate: Certificate? = null,
)
