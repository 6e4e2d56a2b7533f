/*
 * Serializable snapshot of one day's items, tomorrow's items, streak and user data, with computed
 * views over item states.
 */
package app.fenbevo.useless.api

import kotlinx.serialization.Serializable

@Serializable
data class Today(
    val day: String,
    val items: List<TodayItem>,
    val tomorrow: List<TomorrowItem>,
    val pick: Pick? = null,
    val streak: Streak,
    val me: Me,
    val returning: Returning? = null,
    val picks: List<PushLine>,
) {
    /** items still in the ready state */
    val unread: List<TodayItem> get() = items.filter { it.state == TodayItem.State.ready }
    /**
     * Empty items give false, since all() alone would return true on an empty list.
     */
    val allDone: Boolean get() = items.isNotEmpty() && items.all { it.state == TodayItem.State.done }
}
