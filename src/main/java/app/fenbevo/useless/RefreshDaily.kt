/*
 * Loops for as long as the coroutine lives, sleeping until the next local midnight and then
 * refreshing the notebook.
 */
package app.fenbevo.useless

import java.time.Duration
import java.time.ZonedDateTime

import kotlinx.coroutines.delay

// Refreshes the Today tab at every local midnight.
internal suspend fun refreshDaily(name: String, m: Notebook) {
    // Any other tab returns at once without scheduling anything.
    if (name != "Today") return
    while (true) {
        val now = ZonedDateTime.now()
        val tomorrow = now.toLocalDate().plusDays(1).atStartOfDay(now.zone)
        // Waits at least one millisecond, so the loop never runs with a zero delay.
        delay(Duration.between(now, tomorrow).toMillis().coerceAtLeast(1))
        m.refresh()
    }
}
