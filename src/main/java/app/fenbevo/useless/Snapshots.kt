package app.fenbevo.useless

import android.os.Bundle
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

// State and log markers for taking screenshots.
object Snapshots {
    private const val tag = "UselessSnapshot"

    var action by mutableStateOf<String?>(null)

    var friendsCopy by mutableStateOf(false)

    var pagesShown by mutableIntStateOf(0)

    /**
     * Always false, whatever the extras hold.
     */
    fun requested(extras: Bundle?): Boolean = false

    // The tab that owns the screen.
    internal fun tabFor(screen: String): String =
        when (screen) {
            "You", "Bookplate", "Settings" -> "You"
            "Reader", "Keep", "Plus", "Receipt", "Today" -> "Today"
            "Requests", "Request", "WishGuide", "WishMade", "SignIn", "Compose", "Code" -> "Requests"
            else -> "Courses"
        }

    internal fun ready(name: String) {
        Log.i(tag, "USELESS-SNAPSHOT-READY $name")
    }

    /**
     * The log line is prefix, name, then reason. The reason can contain spaces, so it comes last.
     */
    internal fun failed(name: String, why: String) {
        Log.e(tag, "USELESS-SNAPSHOT-FAILED $name $why")
    }
}

/** Always true in this build. */
val friendsCopy: Boolean
    get() = true

fun Notebook.stage(extras: Bundle) {
    // Without a snapshot name nothing is staged and neither ready nor failed is reported.
    val name = extras.getString("snapshot") ?: return
    Snapshots.friendsCopy = extras.getString("friends") == "1"
    viewModelScope.launch {
        // True once the notebook is idle and holds data or an error; false after 20 s.
        suspend fun settled(): Boolean = withTimeoutOrNull(20_000) {
            snapshotFlow {
                !loading && !busy && (data != null || error.isNotBlank())
            }.first { it }
        } != null

        try {
            // The demo clock is set first, then the demo seed.
            extras.getString("demoNow")?.let { cloud.json("/demo/clock", "POST", obj("now" to it)) }
            extras.getString("demoSeed")?.let { cloud.json("/demo/seed", "POST", obj("seed" to it)) }
            // Reload today with the demo clock and seed in place.
            reloadToday()
            val spec = extras.getString("screen") ?: "Today"
            // "done:" stages the reader screen, then marks the read done and
            // waits for the receipt.
            val finishRead = spec.startsWith("done:")
            // Splits at the first colon, and arg stays mutable so a request status can be replaced
            // by an id: "Request:status:open" gives ("Request", "status:open"), and "Today" gives
            // ("Today", "").
            var (screen, arg) = when {
                finishRead -> "Reader" to spec.removePrefix("done:")
                else -> spec.substringBefore(':') to spec.substringAfter(':', "")
            }
            val tab = extras.getString("tab") ?: Snapshots.tabFor(screen)

            // Pages shown before this stage; the reader wait needs a new one.
            val pagesBefore = Snapshots.pagesShown

            if (screen == "Request" && arg.startsWith("status:")) {
                // Resolve the request id from the live request list by status.
                val wanted = arg.removePrefix("status:")
                val requestList = library.get("/requests")
                // Takes the first row with that status; no match, or a match without an id, fails
                // the snapshot.
                val match = requestList.rows("requests").firstOrNull { it.text("status") == wanted }
                val requestId = match?.text("id")
                if (requestId == null) {
                    Snapshots.failed(name, "沒有 $wanted 的願望")
                    return@launch
                }
                arg = requestId
            }

            tab(tab)
            when {
                screen == "SignIn" && arg == "after_start" ->
                    startLogin(after = Screen("AfterAccount"), place = arg, page = "WelcomeAccount")
                screen == "SignIn" && arg == "ask" -> startLogin(after = Screen("Ask", "myth-002"), place = arg)
                screen == "SignIn" -> startLogin(after = Screen("Compose"), place = "wish")
                screen == "Code" -> {
                    startLogin(after = Screen("Compose"), place = "wish")
                    email = "reader@example.com"
                    go("Code")
                }
                // When the screen is the tab itself, the tab switch already shows it and arg is
                // not used.
                screen != tab -> go(screen, arg)
            }

            if (!settled()) { Snapshots.failed(name, "畫面 20 秒還沒載入"); return@launch }
            if (error.isNotBlank()) { Snapshots.failed(name, error); return@launch }

            // Wait for a newly shown page, not the previous subject's.
            if (screen == "Reader") {
                if (withTimeoutOrNull(15_000) {
                        snapshotFlow { Snapshots.pagesShown }.first { it > pagesBefore }
                    } == null) { Snapshots.failed(name, "課文 15 秒還沒畫好"); return@launch }
            }

            if (finishRead) {
                val r = reader
                if (r == null) { Snapshots.failed(name, "沒有打開課文"); return@launch }
                event(r, obj("type" to "done"))
                if (withTimeoutOrNull(20_000) {
                        // Qualified because the local screen name shadows the notebook's screen
                        // property.
                        snapshotFlow { this@stage.screen.name }.first { it == "Receipt" }
                    } == null) { Snapshots.failed(name, "讀完頁 20 秒還沒出來"); return@launch }
                // The receipt screen must settle too; a timeout without an error still fails with
                // its own message.
                if (!settled() || error.isNotBlank()) {
                    Snapshots.failed(name, error.ifBlank { "讀完頁沒載入" }); return@launch
                }
            }

            // Optional action and search term.
            Snapshots.action = extras.getString("action")
            extras.getString("query")?.let {
                search(it)
                // The search wait's timeout is ignored, so the snapshot still proceeds if
                // searching has not ended after 15 s.
                withTimeoutOrNull(15_000) {
                    snapshotFlow { searching }.first { !it }
                }
            }

            // Short settle for small moves, longer for reader, commit and action shots.
            val settleMs =
                if (screen == "Reader" || finishRead || screen == "Commit" || Snapshots.action != null) 1500L else 800L
            delay(settleMs)
            Snapshots.ready(name)
        } catch (e: CancellationException) {
            // Cancelling the launched coroutine is rethrown rather than reported, so cancellation
            // is never logged as a failed snapshot.
            throw e
        } catch (e: Exception) {
            // Any other failure is reported by name.
            Snapshots.failed(name, e.toString())
        }
    }
}
