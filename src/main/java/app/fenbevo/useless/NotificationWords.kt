/*
 * Supplies NotificationPlan's wording by formatting string resources through the given Context,
 * with a fresh resource lookup on each call.
 */
package app.fenbevo.useless

import android.content.Context

/**
 * Notification wording taken from the app's string resources, for [NotificationPlan].
 */
internal class NotificationWords(private val c: Context) : NotificationPlan.Words {
    override fun lessonLine(course: String, n: Int) =
        c.getString(R.string.lesson_line, course, n)

    override fun more(count: Int) =
        c.getString(R.string.more_names, count)

    override fun backLesson(line: String) =
        c.getString(R.string.back_lesson, line)

    /**
     * Custom getter, so the string is looked up again on each read rather than stored.
     */
    override val backKeeps get() = c.getString(R.string.back_keeps)

    /**
     * Picks the singular resource only when count is 1; count itself is not passed as a format
     * argument.
     */
    override fun coursesWait(count: Int) =
        c.getString(if (count == 1) R.string.courses_wait_one else R.string.courses_wait)

    override fun backAnytime(n: Int) =
        c.getString(R.string.back_anytime, n)

    override val backStop get() = c.getString(R.string.back_stop)

    override fun backMore(lead: String, rest: Int) =
        c.getString(R.string.back_more, lead, rest)
}
