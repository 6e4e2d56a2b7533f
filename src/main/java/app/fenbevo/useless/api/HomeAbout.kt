/*
 * Serializable pair of a course id and its why text, both required non-null strings.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

@Serializable
data class HomeAbout(val courseId: String, val why: String)
