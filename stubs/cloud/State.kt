// State and rules of the cloud stand-in (a local replacement of the app's cloud service, for
// tests and local runs): devices, users, tokens, commitments, reading history and wishes, kept in
// memory for the run.
//
// Rules (see README.md):
// * One lesson a day per course. Committing starts today (startsOn = today) unless a lesson of the
//   course was already read today or it is 21:00 or later; then it starts tomorrow. startN is the
//   first unread lesson. Lesson N is due on startsOn + (N - startN) days, moved on by missed days.
// * A missed day is a day from startsOn up to yesterday on which no lesson of the course was read.
//   A commitment may miss DAYS_OFF days ("off" stamps); the next miss makes it lapsed.
// * Reading the last lesson finishes the commitment: "kept" without missed days, else "finished".
// * The free plan holds FREE_SLOTS active courses; Plus (offered as a free preview) has no limit.
//   An account's first week (FIRST_WEEK_DAYS from installedOn) is not held to the limit; after it a
//   free account with more active courses than that must choose one to keep (keepChoiceDue), and
//   may start a new course COOLDOWN_DAYS after its last commitment at the earliest ("cooldown").
// * A draft course that a granted wish or an ask waits for is written: lesson 1 WRITING_STARTS_DAYS
//   after the first grant or ask, then one lesson every WRITING_EVERY_DAYS. With lesson 1 written
//   it is published and its wishes are "ready". A day whose next lesson is not written is not missed.
// * A wish is "checking" on its day. From the next day on it is settled: a wish that shares words
//   with a draft course is "queued" for it (and gets a bookplate), one that matches a published
//   course it did not dismiss is "exists", anything else (and all feedback) is "review".
package stubs.cloud

import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID
import kotlinx.serialization.json.JsonObject

const val DAYS_OFF = 2
const val FREE_SLOTS = 2
const val FIRST_WEEK_DAYS = 7
const val COOLDOWN_DAYS = 7
const val WRITING_STARTS_DAYS = 2
const val WRITING_EVERY_DAYS = 2
const val WISHES_PER_DAY = 3
val LATE: LocalTime = LocalTime.of(21, 0)

fun newId(prefix: String) = prefix + UUID.randomUUID().toString().replace("-", "").take(12)

class User(val id: String, var lang: String, val installedOn: LocalDate) {
    var name: String? = null
    var email: String? = null
    var plan = "free"
    var planVia: String? = null
    var deliverAt: String? = null
    var plusIntroSeen = false
    var commitmentsMade = 0
    /** lesson id to the day it was first read */
    val read = LinkedHashMap<String, LocalDate>()
    /** course id to the latest commitment on it */
    val commitments = LinkedHashMap<String, Commitment>()
    val saved = LinkedHashSet<String>()
    /** draft course id to the day it was asked for */
    val asks = LinkedHashMap<String, LocalDate>()
    /** page id and event, as received */
    val pageEvents = ArrayList<Pair<String, JsonObject>>()
}

class Commitment(val id: String, val courseId: String, val committedOn: LocalDate, val startN: Int, val startsOn: LocalDate, var deliverAt: String) {
    var status = "active"
    var endedOn: LocalDate? = null
    var remind = true
    val daysOff get() = DAYS_OFF
}

class Wish(val id: String, val userId: String, val text: String, val about: JsonObject?, val dismissed: List<String>, val createdOn: LocalDate) {
    var status = "checking"
    var courseId: String? = null
    var credit: String? = null
    var number = 0
    val events = mutableListOf("checking" to createdOn)
}

/** Everything the service knows. One instance per run; reset() replaces it. */
class State {
    val users = HashMap<String, User>()
    val devices = HashMap<String, String>()
    /** token to (user id, device id) */
    val tokens = HashMap<String, Pair<String, String>>()
    /** email to the code last sent there */
    val codes = HashMap<String, String>()
    val wishes = ArrayList<Wish>()
    var plates = 0

    fun newUser(lang: String, day: LocalDate) = User(newId("u"), lang, day).also { users[it.id] = it }

    fun issue(user: User, device: String): String {
        devices[device] = user.id
        return newId("t").also { tokens[it] = user.id to device }
    }

    fun byEmail(email: String) = users.values.firstOrNull { it.email.equals(email, ignoreCase = true) }

    /** Moves wishes on from "checking" once their day is over (see the rules above). */
    fun settleWishes(day: LocalDate) {
        for (w in wishes.filter { it.status == "checking" && it.createdOn < day }) {
            val settledOn = w.createdOn.plusDays(1)
            val (drafts, published) = similar(w.text).filter { it !in w.dismissed }.mapNotNull { Data.courses[it] }.partition { draft(it, settledOn) }
            val draft = drafts.firstOrNull()
            val existing = published.firstOrNull()
            when {
                w.about != null -> w.status = "review"
                draft != null -> { w.status = "queued"; w.courseId = draft.id; w.number = ++plates }
                existing != null -> { w.status = "exists"; w.courseId = existing.id }
                else -> w.status = "review"
            }
            w.events += w.status to settledOn
        }
        for (w in wishes.filter { it.status == "queued" }) {
            val on = writingStartsOn(Data.courses.getValue(w.courseId!!))?.takeIf { it <= day } ?: continue
            w.status = "ready"
            w.events += "ready" to on
        }
    }

    /** The day lesson 1 of a draft course is written, or null while no granted wish or ask waits for it. */
    fun writingStartsOn(c: Course): LocalDate? {
        val granted = wishes.filter { it.courseId == c.id && it.number > 0 }.map { w -> w.events.first { it.first == "queued" }.second }
        return (granted + users.values.mapNotNull { it.asks[c.id] }).minOrNull()?.plusDays(WRITING_STARTS_DAYS.toLong())
    }

    fun written(l: Lesson, day: LocalDate): Boolean = !l.course.draft ||
        writingStartsOn(l.course)?.let { day >= it.plusDays((l.n - 1L) * WRITING_EVERY_DAYS) } == true

    fun draft(c: Course, day: LocalDate) = c.draft && !written(c.lessons.first(), day)
}

/** Words of a text for matching: lower-case words of 4+ letters (a plural s dropped) and CJK pairs. */
fun words(text: String): Set<String> {
    val out = HashSet<String>()
    for (part in text.lowercase().split(Regex("[^\\p{L}\\p{N}]+"))) {
        val cjk = part.filter { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.HAN }
        if (cjk.length >= 2) cjk.windowed(2).forEach(out::add)
        val latin = part.filter { Character.UnicodeScript.of(it.code) != Character.UnicodeScript.HAN }
        if (latin.length >= 4 && latin !in STOP) out += latin.removeSuffix("s")
    }
    return out
}

private val STOP = setOf("about", "course", "courses", "learn", "learning", "want", "would", "like", "with", "that", "this", "what", "from", "please", "some", "more")

/** Ids of courses whose title, name or blurb share a word with the text. */
fun similar(text: String): List<String> {
    val want = words(text)
    return Data.courses.values.filter { c -> words("${c.title} ${c.name ?: ""} ${c.blurb}").any { it in want } }.map { it.id }
}

/** Ids of courses whose title, name, blurb or lesson titles contain every word of the query. */
fun search(q: String): List<String> {
    val terms = q.lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }
    if (terms.isEmpty()) return emptyList()
    return Data.courses.values.filter { c ->
        val hay = (listOf(c.title, c.name ?: "", c.blurb) + c.lessons.map { it.title }).joinToString(" ").lowercase()
        terms.all { it in hay }
    }.map { it.id }
}

/** The rules as seen by one user on one day (the day and time in the zone the client sent). */
class Ctx(val s: State, val u: User, val day: LocalDate, val time: LocalTime) {
    fun course(cm: Commitment) = Data.courses.getValue(cm.courseId)
    fun isRead(l: Lesson) = l.id in u.read
    fun readOn(c: Course, d: LocalDate) = c.lessons.filter { u.read[it.id] == d }
    fun active(c: Course) = u.commitments[c.id]?.takeIf { it.status == "active" }
    val activeCount get() = u.commitments.values.count { it.status == "active" }
    fun written(l: Lesson) = s.written(l, day)
    fun draft(c: Course) = s.draft(c, day)

    val firstWeekEndsOn: LocalDate get() = u.installedOn.plusDays(FIRST_WEEK_DAYS - 1L)
    private val heldToPlan get() = u.plan == "free" && day > firstWeekEndsOn
    val keepChoiceDue get() = heldToPlan && activeCount > FREE_SLOTS
    /** The day a free account may start a new course again, while it has to wait. */
    val nextCommitOn: LocalDate? get() = u.commitments.values.maxOfOrNull { it.committedOn }
        ?.plusDays(COOLDOWN_DAYS.toLong())?.takeIf { heldToPlan && it > day }

    /** Days without a lesson of the course from startsOn up to yesterday (or up to its end), when one was written. */
    fun missed(cm: Commitment): List<LocalDate> {
        val c = course(cm)
        val until = cm.endedOn ?: day
        fun next(d: LocalDate) = c.lessons.firstOrNull { it.n >= cm.startN && u.read[it.id]?.let { r -> r < d } != true }
        return generateSequence(cm.startsOn) { it.plusDays(1) }.takeWhile { it < until }
            .filter { d -> readOn(c, d).isEmpty() && next(d)?.let { s.written(it, d) } != false }.toList()
    }

    fun daysOffUsed(cm: Commitment) = minOf(missed(cm).size, cm.daysOff)

    /** Active commitments with more missed days than days off become lapsed. */
    fun settle() {
        for (cm in u.commitments.values.filter { it.status == "active" }) {
            val missed = missed(cm)
            if (missed.size > cm.daysOff) { cm.status = "lapsed"; cm.endedOn = missed[cm.daysOff].plusDays(1) }
        }
        s.settleWishes(day)
    }

    /** Today's lesson of an active commitment and its state: done (read today), ready or pending (not written). */
    fun todayLesson(cm: Commitment): Pair<Lesson, String>? {
        if (cm.status != "active") return null
        val c = course(cm)
        c.lessons.filter { it.n >= cm.startN && u.read[it.id] == day }.maxByOrNull { it.n }?.let { return it to "done" }
        if (day < cm.startsOn) return null
        val next = c.lessons.firstOrNull { it.n >= cm.startN && !isRead(it) } ?: return null
        return next to if (written(next)) "ready" else "pending"
    }

    fun tomorrowLesson(cm: Commitment): Lesson? {
        if (cm.status != "active" || day.plusDays(1) < cm.startsOn) return null
        val today = todayLesson(cm)?.first
        return course(cm).lessons.firstOrNull { it.n >= cm.startN && !isRead(it) && (today == null || it.n > today.n) }
    }

    /** Lesson 1 of a published course, lessons already read and today's lesson can be opened. */
    fun openable(l: Lesson) = !draft(l.course) && written(l) &&
        (l.n == 1 || isRead(l) || active(l.course)?.let { todayLesson(it)?.first == l } == true)

    fun outlineState(l: Lesson): String {
        val cm = active(l.course)
        return when {
            isRead(l) -> "done"
            !written(l) -> "pending"
            cm != null && todayLesson(cm)?.first == l -> "open"
            cm != null && tomorrowLesson(cm) == l -> "tomorrow"
            l.n == 1 && !draft(l.course) -> "open"
            else -> "locked"
        }
    }

    /** Why a commit is not possible now, or null. */
    fun blocked(c: Course): String? = when {
        draft(c) -> "draft"
        active(c) != null -> "active"
        c.lessons.all(::isRead) -> "finished"
        heldToPlan && activeCount >= FREE_SLOTS -> "slots"
        nextCommitOn != null -> "cooldown"
        else -> null
    }

    fun startN(c: Course) = c.lessons.firstOrNull { !isRead(it) }?.n ?: 1
    fun startsOn(c: Course): LocalDate = if (readOn(c, day).isNotEmpty() || time >= LATE) day.plusDays(1) else day

    fun commit(c: Course, deliverAt: String): Commitment {
        val cm = Commitment(newId("c"), c.id, day, startN(c), startsOn(c), deliverAt)
        u.commitments.remove(c.id)
        u.commitments[c.id] = cm
        u.commitmentsMade++
        if (u.deliverAt == null) u.deliverAt = deliverAt
        return cm
    }

    /** Marks a lesson read. Returns true when this read finished the active commitment. */
    fun read(l: Lesson): Boolean {
        if (isRead(l)) return false
        u.read[l.id] = day
        val cm = active(l.course) ?: return false
        if (!l.course.lessons.all(::isRead)) return false
        cm.status = if (missed(cm).isEmpty()) "kept" else "finished"
        cm.endedOn = day
        return true
    }

    fun stop(cm: Commitment) {
        cm.status = "stopped"
        cm.endedOn = day
    }
}
