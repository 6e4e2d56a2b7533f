/*
 * Keeps reminder state in the shared "readingUpdates" preferences. That state is the enabled flag,
 * the stored day JSON, its owner, and the list of alarm codes last set. enable, snapshot and reset
 * each change stored state and then call schedule. schedule cancels every recorded alarm and sets
 * one fresh alarm for each upcoming push in the plan. snapshot and reset also refresh the widget.
 */
package app.fenbevo.useless

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import org.json.JSONObject

/**
 * Local reading reminders and widget state.
 */
class ReadingUpdates(private val context: Context) {
  private val store = prefs(context)

  var permissionRequested: Boolean
    get() = store.getBoolean("permission_requested", false)
    set(value) = store.edit().putBoolean("permission_requested", value).apply()

  val enabled get() = store.getBoolean("enabled", false)

  fun enable(on: Boolean) {
    store.edit().putBoolean("enabled", on).apply()
    schedule()
  }

  /**
   * The "me" object and its "userId" are read before anything is written. If either is missing,
   * org.json throws and nothing is stored.
   */
  fun snapshot(today: JSONObject) {
    store.edit()
      .putString("owner", today.getJSONObject("me").getString("userId"))
      .putString("today", today.toString())
      .remove("snapshot")
      .apply()
    schedule()
    TodayWidget.update(context)
  }

  fun reset() {
    store.edit().remove("today").remove("snapshot").remove("owner")
      .remove("fcmOwner")
      .apply()
    context.getSystemService(NotificationManager::class.java).cancelAll()
    schedule()
    TodayWidget.update(context)
  }

  /**
   * The request code is the push code. Each push therefore gets its own PendingIntent, and cancel
   * matches an alarm built with the same code.
   */
  private fun alarm(code: Int) = PendingIntent.getBroadcast(
    context,
    code,
    Intent(context, ReadingReceiver::class.java).setAction(reminderAction).putExtra("code", code),
    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
  )

  fun schedule() {
    val alarms = context.getSystemService(AlarmManager::class.java)
    ((store.getString("alarms", "") ?: "").split(',')
      .mapNotNull { it.toIntOrNull() } + listOf(0, 1))
      .forEach { alarms.cancel(alarm(it)) }
    val today = storedToday(context)
    if (today == null || !enabled || !permitted(context)) {
      // Nothing is set in this case, so the recorded list is cleared to match.
      store.edit().remove("alarms").apply()
      return
    }
    val start = LocalDate.parse(today.day)
    val now = Instant.now()
    val registered = mutableListOf<Int>()
    for (push in NotificationPlan.build(today)) {
      val at = push.fireAt(start, ZoneId.systemDefault()) ?: continue
      // Pushes with no time, or a time not after now, are skipped. A reschedule later in the day
      // therefore does not fire earlier pushes.
      if (!at.isAfter(now)) continue
      alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.toEpochMilli(), alarm(push.code))
      registered += push.code
    }
    // The codes are stored so the next schedule call can cancel exactly these alarms.
    store.edit().putString("alarms", registered.joinToString(",")).apply()
  }

  // Device registration with the cloud is not performed.
  suspend fun register(cloud: Cloud) = Unit

  /**
   * The hint shows only until it is dismissed, and only while no widget has been placed.
   */
  fun shouldShowWidgetHint() = !store.getBoolean("widget_hint_seen", false) &&
    AppWidgetManager.getInstance(context)
      .getAppWidgetIds(ComponentName(context, TodayWidget::class.java))
      .isEmpty()

  fun dismissWidgetHint() {
    store.edit().putBoolean("widget_hint_seen", true).apply()
  }
}
