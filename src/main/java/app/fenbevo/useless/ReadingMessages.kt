/*
 * Turns push messages into notifications and reacts to token refreshes. A message is shown only
 * when the stored enabled flag is set and it names the stored owner.
 */
package app.fenbevo.useless

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class ReadingMessages : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val store = prefs(this)
        val data = message.data
        if (!store.getBoolean("enabled", false) || data["owner"] == null || store.getString("owner", null) != data["owner"]) return
        // The first id present picks the target, checked in the order lesson, course, request;
        // with none, the target is Today with an empty id.
        val target = when {
            data["lessonId"] != null -> "Reader" to data["lessonId"].orEmpty()
            data["courseId"] != null -> "Course" to data["courseId"].orEmpty()
            data["requestId"] != null -> "Request" to data["requestId"].orEmpty()
            else -> "Today" to ""
        }
        notify(this, data["title"] ?: "Useless", data["body"].orEmpty(), target.first, target.second)
    }

    override fun onNewToken(token: String) {
        // A new token schedules a sync only while the app is enabled and permitted.
        if (prefs(this).getBoolean("enabled", false) && permitted(this)) ReadingSync.enqueue(this)
    }
}
