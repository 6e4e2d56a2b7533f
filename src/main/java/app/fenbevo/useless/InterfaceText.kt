package app.fenbevo.useless

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import java.util.Locale

/** Catalog label in the interface language: translated from the app's
 *  catalog labels when the interface is zh-Hans, otherwise the source as is. */
@Composable
fun catalogLabel(source: String): String {
    // Only a zh-Hans interface has translated catalog labels; a source missing from the catalog is
    // shown unchanged.
    if (stringResource(R.string.ui_language_tag) != "zh-Hans") return source
    val app = LocalContext.current.applicationContext as UselessApp
    return app.catalogLabels[source] ?: source
}
/** Course state as an upper-case word in the interface language; unknown
 *  states are shown upper-cased as they are. */
@Composable
fun courseStateLabel(state: String): String {
    // Several states share one label: lapsed reads as stopped and kept as finished. The else
    // branch returns early, so an unknown state never looks up a resource.
    return stringResource(when (state) {
        "open" -> R.string.state_open
        "active" -> R.string.state_active
        "stopped" -> R.string.state_stopped
        "lapsed" -> R.string.state_stopped
        "pending" -> R.string.state_pending
        "tomorrow" -> R.string.notebook_tomorrow
        "locked" -> R.string.state_locked
        "done" -> R.string.state_read
        "reading" -> R.string.state_reading
        "finished" -> R.string.state_finished
        "kept" -> R.string.state_finished
        else -> return state.uppercase(Locale.ROOT)
    }).uppercase(Locale.ROOT)
}
