/*
 * Draws every placed copy of the home-screen widget from the stored daily state: the lesson to
 * open, a title, a course label and a streak line. The system's onUpdate and the companion update
 * both go through render. update finds all widget ids itself, so other code can refresh the widget
 * with only a Context. A tap opens the reader for the chosen lesson, or the Today screen when no
 * lesson was chosen.
 */
package app.fenbevo.useless

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.view.View
import android.widget.RemoteViews

import java.time.LocalDate

/** Home-screen card with one job: open today's article. */
class TodayWidget : AppWidgetProvider() {

    override fun onUpdate(c: Context, manager: AppWidgetManager, ids: IntArray) = render(c, manager, ids)

    companion object {
        fun update(c: Context) {
            val mgr = AppWidgetManager.getInstance(c)
            val ids = mgr.getAppWidgetIds(ComponentName(c, TodayWidget::class.java))
            render(c, mgr, ids)
        }

        private fun render(c: Context, mgr: AppWidgetManager, ids: IntArray) {
            // With no placed widgets there is nothing to draw, so stored state is never read.
            if (ids.isEmpty()) return
            val today = storedToday(c)
            val day = today?.let { LocalDate.parse(it.day) }
            val now = LocalDate.now()
            // Today's first unread lesson, or tomorrow's first ready one once the stored day
            // has rolled over; otherwise the pick, if nothing was read today and it is still open.
            val chosen = when {
                now == day -> today?.unread?.firstOrNull()?.let { it.course to it.lesson }
                // This branch runs when the stored day is exactly one day before now. The state
                // was saved yesterday and has not been refreshed, so the first ready entry of its
                // tomorrow list stands for today.
                now == day?.plusDays(1) && today != null ->
                    today.tomorrow.firstOrNull { it.ready }?.let { it.course to it.lesson }
                else -> null
            } ?: today?.pick?.takeIf { day == now && today.items.isEmpty() && !it.done && !it.committed }
                ?.let { it.course to it.lesson }
            val lesson = chosen?.second
            val currentDay = day == now
            // The streak counts only while the stored day is today or yesterday. Older or missing
            // state gives 0, which also hides the streak view below.
            val streak = if ((now == day || now == day?.plusDays(1)) && today != null) today.streak.current else 0
            // A stale day counts as zero items read, so the fallback title is widget_open rather
            // than widget_done.
            val done = if (currentDay) today?.items?.size ?: 0 else 0
            val views = RemoteViews(c.packageName, R.layout.today_widget).apply {
                setTextViewText(R.id.widget_heading, c.getString(R.string.widget_today))
                setTextViewText(R.id.widget_title, lesson?.title ?: c.getString(
                    if (done > 0) R.string.widget_done else R.string.widget_open))
                setTextViewText(R.id.widget_course, chosen?.first?.displayName ?: "Useless")
                setViewVisibility(R.id.widget_streak,
                    if (streak > 0) View.VISIBLE else View.GONE)
                setTextViewText(R.id.widget_streak,
                    c.resources.getQuantityString(R.plurals.streak_in_row, streak, streak))
                setOnClickPendingIntent(R.id.widget_root,
                    openReadingIntent(c, if (lesson == null) "Today" else "Reader", lesson?.id.orEmpty()))
            }
            mgr.updateAppWidget(ids, views)
        }
    }
}
