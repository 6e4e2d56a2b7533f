package app.fenbevo.useless

import java.time.Duration
import java.time.ZonedDateTime
import kotlinx.coroutines.delay

// Refreshes the data at each next local midnight while the Today screen is shown.
suspend fun Notebook.refreshDaily(name: String) {
    if (name != "Today") return
    while (true) {
        val now = ZonedDateTime.now()
        // Recomputed each pass, so zone and daylight-saving changes are picked up.
        val next = now.toLocalDate().plusDays(1).atStartOfDay(now.zone)
        // Never below one millisecond.
        val wait = Duration.between(now, next).toMillis().coerceAtLeast(1)
        delay(wait)
        refresh()
    }
}
