package app.fenbevo.useless

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.fenbevo.useless.api.Api
import app.fenbevo.useless.api.Awards
import app.fenbevo.useless.api.Bookplate
import org.json.JSONObject

/**
 * Shows the "You" or "Bookplate" screen, depending on the notebook's current screen, from the
 * payload decoded into [Awards] or [Bookplate]. A payload that fails to decode shows nothing.
 */
@Composable
fun YouScreens(m: Notebook, d: JSONObject) {
    // Any other screen name renders nothing here.
    when (m.screen.name) {
        "You" -> remember(d) {
            // Keyed on the payload, so decoding reruns only when a different payload arrives, not
            // on every recomposition.
            runCatching { Api.json.decodeFromString(Awards.serializer(), d.toString()) }.getOrNull()
        }?.let { YouScreen(m, it) }
        "Bookplate" -> remember(d) {
            runCatching { Api.json.decodeFromString(Bookplate.serializer(), d.toString()) }.getOrNull()
        }?.let { ThanksPanel(m, it, true, { m.refresh() }) }
    }
}
