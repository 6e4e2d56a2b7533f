/*
 * Serializable streak summary with current and longest counts plus a list of StreakDay entries for
 * the week.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

@Serializable
data class Streak(val current: Int, val longest: Int, val week: List<StreakDay>)
