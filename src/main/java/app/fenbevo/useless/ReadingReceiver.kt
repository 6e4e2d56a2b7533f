/*
 * Responds to two kinds of broadcast. Any broadcast other than a reminder alarm re-sets the alarms
 * and refreshes the widget. A reminder alarm finds its push by code in the stored day's plan and
 * posts that push as a notification opening the matching screen.
 */
package app.fenbevo.useless

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import java.time.LocalDate

class ReadingReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val updates = ReadingUpdates(context)
    if (intent.action != reminderAction) {
      updates.schedule()
      TodayWidget.update(context)
      return
    }
    if (!updates.enabled) return
    val today = storedToday(context) ?: return
    val code = intent.getIntExtra("code", -1)
    val push = NotificationPlan.build(today).find { it.code == code } ?: return
    val fired = LocalDate.parse(today.day).plusDays(push.offset.toLong())
    // The push is posted only on its own day, which is the stored day plus its offset. With an
    // offset of 2, an alarm that goes off one day late posts nothing.
    if (fired != LocalDate.now()) return
    val message = NotificationPlan.message(push, NotificationWords(context))
    val (screen, id) = when (val target = message.target) {
      is NotificationPlan.Target.Lesson -> "Reader" to target.id
      is NotificationPlan.Target.Course -> "Course" to target.id
      NotificationPlan.Target.Today -> "Today" to ""
    }
    notify(context, message.title, message.body, screen, id)
  }
}
