/*
 * Provides helpers shared by the reminder code. They open the preferences, decode the stored day,
 * and check notification permission. They also post notifications. A notification carries the
 * destination and identifier extras to MainActivity. Notebook.openIntent reads those same keys
 * back and opens the tab and screen they name. View intents are handled as site links instead.
 */
@file:JvmName("ReadingUpdatesKt")

package app.fenbevo.useless

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build

import app.fenbevo.useless.api.Api
import app.fenbevo.useless.api.Today

import org.json.JSONObject

internal const val reminderAction = "app.fenbevo.useless.REMINDER"

const val defaultClock = "08:00"

private const val identifier = "identifier"
private const val destination = "destination"
private const val channelId = "reading"

internal fun prefs(c: Context): SharedPreferences =
  c.getSharedPreferences("readingUpdates", Context.MODE_PRIVATE)

/**
 * Gives the "deliverAt" text when it is present, otherwise the fallback. A blank value also gives
 * the fallback.
 */
fun JSONObject.clock(fallback: String = defaultClock): String =
  text("deliverAt", fallback).ifBlank { fallback }

internal fun storedToday(c: Context): Today? {
  val source = prefs(c).getString("today", null) ?: return null
  // A stored value that fails to decode is treated the same as no stored day, so it returns null.
  return runCatching { Api.json.decodeFromString(Today.serializer(), source) }.getOrNull()
}

/**
 * Both conditions are needed: notifications must be on for the app, and on API 33 and later
 * POST_NOTIFICATIONS must be granted.
 */
internal fun permitted(c: Context): Boolean =
  c.getSystemService(NotificationManager::class.java).areNotificationsEnabled() &&
    (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
      c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
      PackageManager.PERMISSION_GRANTED)

fun openReadingIntent(c: Context, screen: String = "Today", id: String = ""): PendingIntent {
  val open = Intent(c, MainActivity::class.java)
    .putExtra(destination, screen)
    .putExtra(identifier, id)
    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
  return PendingIntent.getActivity(
    c,
    (screen + id).hashCode(),
    open,
    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
  )
}

fun Notebook.openIntent(intent: Intent?) {
  // View intents are handled as site links only. Their extras are never read.
  if (intent?.action == Intent.ACTION_VIEW) {
    parseSiteLink(intent.dataString)?.let { openLink(it) }
    return
  }
  val screen = intent?.getStringExtra(destination) ?: return
  val id = intent.getStringExtra(identifier).orEmpty()
  when (screen) {
    "Today" -> tab("Today")
    "Reader", "Course", "Request" -> {
      // Only a plain identifier of a single path segment is passed on.
      if (id.matches(Regex("[A-Za-z0-9_.-]{1,100}"))) {
        // Request screens open under the Requests tab, and Reader and Course open under Today.
        tab(if (screen == "Request") "Requests" else "Today")
        go(screen, id)
      }
    }
  }
}

internal fun notify(c: Context, title: String, body: String, screen: String, id: String) {
  if (!permitted(c)) return
  val manager = c.getSystemService(NotificationManager::class.java)
  val channel = NotificationChannel(
    channelId,
    c.getString(R.string.notebook_reading),
    NotificationManager.IMPORTANCE_DEFAULT,
  )
  // This runs on every call. The platform keeps an existing channel with this ID and only updates
  // its name.
  manager.createNotificationChannel(channel)
  val notification = Notification.Builder(c, channelId)
    .setSmallIcon(R.drawable.ic_notification)
    .setContentTitle(title)
    .setContentText(body)
    .setStyle(Notification.BigTextStyle().bigText(body))
    .setContentIntent(openReadingIntent(c, screen, id))
    .setAutoCancel(true)
    .build()
  // A later notification with the same title and id replaces the one already shown.
  manager.notify((title + id).hashCode(), notification)
}
