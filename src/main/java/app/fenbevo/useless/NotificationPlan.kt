package app.fenbevo.useless

import app.fenbevo.useless.api.Today
import app.fenbevo.useless.api.TodayItem
import app.fenbevo.useless.api.TomorrowItem
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * Plans the reading reminders: daily pushes for today's and tomorrow's ready lessons,
 * and a run of come-back nudges for courses with a lesson waiting tomorrow.
 */
object NotificationPlan {
    /** Days after which a come-back nudge fires; 7 and 21 list every course, the others one. */
    val backDays = listOf(2, 3, 7, 14, 21)

    /** Used when neither the learner nor the plan gives an hour. */
    const val defaultClock = "08:00"

    /** The hour to ring for this course: the learner's own if they set one, else the plan's, else eight. */
    fun clock(own: String?, today: Today): String =
        own?.takeIf { it.isNotBlank() }
            ?: today.me.deliverAt?.takeIf { it.isNotBlank() }
            ?: defaultClock

    /** All pushes for today's plan: the dailies first, then the come-back nudges. */
    fun build(today: Today): List<Push> {
        val dailies = listOf(
            today.items.filter { it.state == TodayItem.State.ready && it.reminds }.map { item ->
                Line(item.lesson.id, item.course.id, item.course.displayName, item.lesson.n, item.lesson.title, item.lesson.fact, clock(item.deliverAt, today))
            },
            today.tomorrow.filter { it.ready && it.reminds }.map { item ->
                Line(item.lesson.id, item.course.id, item.course.displayName, item.lesson.n, item.lesson.title, item.lesson.fact, clock(item.deliverAt, today))
            },
        )
        val out = mutableListOf<Push>()
        val day = LocalDate.parse(today.day)
        for ((offset, posted) in dailies.withIndex()) {
            val date = day.plusDays(offset.toLong()).toString()
            posted
                .map { it.clock }
                .distinct()
                .sorted()
                .forEachIndexed { index, at -> out += Push(100 + offset * 50 + index, Kind.Daily, offset, at, shuffled(posted.filter { it.clock == at }, date)) }
        }
        // Courses done today come first, so the 2- and 3-day nudges lead with one of them. Courses
        // with no lesson tomorrow drop out here.
        val backs = (today.items.filter { it.state == TodayItem.State.done } + today.items.filterNot { it.state == TodayItem.State.done })
            .filter { it.reminds }
            .mapNotNull { item -> today.tomorrow.firstOrNull { it.course.id == item.course.id } }
            .map { Line(it.lesson.id, it.course.id, it.course.displayName, it.lesson.n, it.lesson.title, it.lesson.fact, clock(it.deliverAt, today)) }
        if (backs.isNotEmpty()) {
            // Clocks compare as text, so this is the earliest hour only while every clock is
            // zero-padded "HH:mm".
            val earliest = backs.minOf { it.clock }
            var milestone = 0
            for (offset in backDays) {
                out += if (offset == 7 || offset == 21) Push(200 + offset, Kind.Back, offset, earliest, backs) else {
                    // Only the 2-, 3- and 14-day nudges advance this, taking backs[0], backs[1]
                    // and backs[2] in turn, wrapping by size. With two courses, the 14-day nudge
                    // takes backs[0] again.
                    val line = backs[milestone % backs.size]
                    milestone++
                    Push(200 + offset, Kind.Back, offset, line.clock, listOf(line))
                }
            }
        }
        return out
    }

    /**
     * Order depends only on the day and each key, so the same rows on the same date always come
     * back in the same order. Ties fall back to the key.
     */
    fun <T> shuffled(rows: List<T>, day: String, key: (T) -> String): List<T> =
        rows.sortedWith(compareBy<T> { seed(day, key(it)) }.thenBy { key(it) })

    private fun shuffled(lines: List<Line>, day: String): List<Line> =
        shuffled(lines, day) { it.lessonId }

    /** FNV-1a over "day|key". */
    private fun seed(day: String, key: String): ULong {
        var hash = 0xcbf29ce484222325uL
        for (byte in "$day|$key".toByteArray()) {
            // toUByte keeps each byte in 0..255; a negative byte would otherwise fill the high
            // bits.
            hash = hash xor byte.toUByte().toULong()
            // ULong multiplication wraps modulo 2^64, as FNV-1a expects.
            hash *= 0x100000001b3uL
        }
        return hash
    }

    /** One lesson to announce, with the hour it rings at. */
    data class Line(val lessonId: String, val courseId: String, val course: String, val n: Int, val title: String, val fact: String?, val clock: String)

    enum class Kind { Daily, Back }

    data class Push(
        val code: Int,
        val kind: Kind,
        /** Days after the planned day this rings. */
        val offset: Int,
        val clock: String,
        val lines: List<Line>,
    ) {
        /**
         * Never empty as built: daily pushes exist only for hours that have lines, and nudges only
         * when backs is non-empty.
         */
        val lead: Line get() = lines.first()

        val target: Target get() = when (kind) {
            Kind.Daily -> if (lines.size == 1) Target.Lesson(lead.lessonId) else Target.Today
            Kind.Back -> when (offset) {
                2, 3 -> Target.Lesson(lead.lessonId)
                14 -> Target.Course(lead.courseId)
                else -> Target.Today
            }
        }

        /**
         * Null when the clock does not parse as a time.
         */
        fun fireAt(day: LocalDate, zone: ZoneId): Instant? =
            runCatching { day.plusDays(offset.toLong()).atTime(LocalTime.parse(clock)).atZone(zone).toInstant() }.getOrNull()
    }

    sealed interface Target {
        data class Lesson(val id: String) : Target
        data class Course(val id: String) : Target
        data object Today : Target
    }

    /** The title, body and target of one notification. */
    data class Message(val title: String, val body: String, val target: Target)

    /** Every phrase a notification needs. */
    interface Words {
        fun lessonLine(course: String, n: Int): String
        fun more(count: Int): String
        val backKeeps: String
        fun backLesson(line: String): String
        val backStop: String
        fun backMore(lead: String, rest: Int): String
        /** Heading for the seven-day nudge. */
        fun coursesWait(count: Int): String
        /** Body for the fourteen-day nudge. */
        fun backAnytime(n: Int): String
    }

    /** Turns a push into the text shown to the learner. */
    fun message(push: Push, words: Words): Message {
        val lead = push.lead
        val line = words.lessonLine(lead.course, lead.n)
        // A null or blank fact is skipped, so a line with no fact has no empty first row.
        fun block(vararg sections: String?): String = sections.filterNot { it.isNullOrBlank() }.joinToString("\n")
        /** The first three course names, then a count of the rest. */
        fun names(rows: List<Line>): String = (rows.take(3).map { it.course } + listOfNotNull((rows.size - rows.size.coerceAtMost(3)).takeIf { it > 0 }?.let(words::more))).joinToString("\n")
        val (title, body) = when (push.kind) {
            Kind.Daily -> if (push.lines.size == 1) lead.title to block(lead.fact, line) else lead.title to names(push.lines)
            Kind.Back -> when (push.offset) {
                2 -> lead.title to words.backLesson(line)
                3 -> line to block(lead.fact, words.backKeeps)
                7 -> words.coursesWait(push.lines.size) to names(push.lines)
                14 -> lead.course to words.backAnytime(lead.n)
                else -> words.backStop to if (push.lines.size == 1) words.backLesson(lead.course) else words.backMore(lead.course, push.lines.size - 1)
            }
        }
        return Message(title, body, push.target)
    }
}
