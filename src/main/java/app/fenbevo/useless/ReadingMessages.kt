package app.fenbevo.useless

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class ReadingMessages : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val p = prefs(this)
        val data = message.data
        // Ignored unless notifications are enabled and the message's owner matches the stored
        // owner.
        if (!p.getBoolean("enabled", false) || data["owner"] == null || p.getString("owner", null) != data["owner"]) return
        // First present id picks the target, falling back to Today.
        val kind = when {
            data["lessonId"] != null -> "Reader" to data["lessonId"].orEmpty()
            data["courseId"] != null -> "Course" to data["courseId"].orEmpty()
            data["requestId"] != null -> "Request" to data["requestId"].orEmpty()
            else -> "Today" to ""
        }
        notify(this, data["title"] ?: "Useless", data["body"].orEmpty(), kind.first, kind.second)
    }

    override fun onNewToken(token: String) {
        // Resync only when enabled and permitted.
        if (prefs(this).getBoolean("enabled", false) && permitted(this)) ReadingSync.enqueue(this)
    }
}
