package app.fenbevo.useless

import android.os.Bundle
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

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
