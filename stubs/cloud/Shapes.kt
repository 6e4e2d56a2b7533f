// JSON shapes of the cloud stand-in (a local replacement of the app's cloud service, for tests and
// local runs). Each builder sends exactly the fields the client declares; absent optional fields
// are left out rather than sent as null.
package stubs.cloud

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** A JSON object of the pairs whose value is not null. */
fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.filter { it.second != null }.associate { it.first to json(it.second) })

fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is LocalDate -> JsonPrimitive(v.toString())
    is Iterable<*> -> JsonArray(v.map(::json))
    else -> error("no JSON for ${v::class}")
}

fun card(c: Course) = obj(
    "id" to c.id, "lang" to c.lang, "title" to c.title, "name" to c.name, "blurb" to c.blurb, "shelf" to c.shelf,
    "lessons" to c.lessons.size, "minutes" to (c.lessons.maxOfOrNull { it.minutes } ?: 0),
    "style" to c.style, "tone" to c.tone, "flag" to c.flag,
)

fun lessonRef(l: Lesson) = obj("id" to l.id, "courseId" to l.course.id, "n" to l.n, "title" to l.title, "minutes" to l.minutes, "fact" to l.fact)

fun catalog(lang: String): JsonObject {
    val data = Data.catalogs.getValue(lang)
    return obj(
        "lang" to lang, "version" to data.version, "groups" to data.groups, "shelves" to data.shelves, "rows" to data.rows,
        "courses" to Data.catalogCourses(lang).map(::card),
    )
}

private fun isZh(lang: String) = lang.startsWith("zh")
private fun date(lang: String, d: LocalDate) =
    if (isZh(lang)) "${d.year}年${d.monthValue}月${d.dayOfMonth}日" else d.format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ENGLISH))

/** The builders that depend on the user and the day. */
fun Ctx.me(): JsonObject = obj(
    "userId" to u.id, "lang" to u.lang, "plan" to u.plan, "planVia" to u.planVia,
    "paywall" to (if (u.plan == "free") "preview" else null),
    "installedOn" to u.installedOn,
    "slots" to obj(
        "limit" to (if (u.plan == "free") FREE_SLOTS else null), "used" to activeCount, "firstWeekEndsOn" to firstWeekEndsOn,
        "keepChoiceDue" to keepChoiceDue, "nextCommitOn" to nextCommitOn,
    ),
    "requests" to obj("kind" to "wishes", "limit" to WISHES_PER_DAY, "used" to wishesToday(), "resetsOn" to day.plusDays(1)),
    "deliverAt" to u.deliverAt, "plusIntroSeen" to u.plusIntroSeen, "name" to u.name,
    "commitmentsMade" to u.commitmentsMade, "lessonsRead" to u.read.size,
    "account" to u.email?.let { obj("via" to "email", "email" to it, "methods" to listOf("email")) },
)

fun Ctx.wishesToday() = s.wishes.count { it.userId == u.id && it.createdOn == day }

fun Ctx.dueOn(cm: Commitment): LocalDate = cm.startsOn.plusDays((course(cm).lessons.size - cm.startN + daysOffUsed(cm)).toLong())

fun Ctx.commitment(cm: Commitment): JsonObject {
    val c = course(cm)
    val until = cm.endedOn ?: day
    val lessons = c.lessons.filter { it.n >= cm.startN }.mapNotNull { l -> u.read[l.id]?.takeIf { it >= cm.startsOn && it <= until }?.let { it to l } }
    val stamps = lessons.map { (d, l) -> d to obj("day" to d, "kind" to "lesson", "n" to l.n) } +
        missed(cm).take(cm.daysOff).map { it to obj("day" to it, "kind" to "off") }
    return obj(
        "id" to cm.id, "courseId" to cm.courseId, "status" to cm.status, "committedOn" to cm.committedOn, "startN" to cm.startN,
        "startsOn" to cm.startsOn, "dueOn" to dueOn(cm), "daysOff" to cm.daysOff, "daysOffUsed" to daysOffUsed(cm),
        "deliverAt" to cm.deliverAt, "remind" to cm.remind, "done" to c.lessons.count(::isRead), "total" to c.lessons.size,
        "stamps" to stamps.sortedBy { it.first }.map { it.second }, "endedOn" to cm.endedOn,
    )
}

fun Ctx.myCourse(cm: Commitment) = obj("course" to card(course(cm)), "commitment" to commitment(cm))

fun Ctx.todayItem(cm: Commitment, l: Lesson, state: String) = obj(
    "commitmentId" to cm.id, "course" to card(l.course), "lesson" to lessonRef(l), "state" to state,
    "pageId" to (if (written(l)) l.pageId else null), "deliverAt" to cm.deliverAt, "remind" to cm.remind,
)

fun Ctx.tomorrowItem(cm: Commitment, l: Lesson) = obj(
    "course" to card(l.course), "lesson" to lessonRef(l), "ready" to written(l),
    "pageId" to (if (written(l)) l.pageId else null), "deliverAt" to cm.deliverAt, "remind" to cm.remind,
)

fun Ctx.streak(): JsonObject {
    val days = u.read.values.toSortedSet()
    val week = (6 downTo 0).map { back ->
        val d = day.minusDays(back.toLong())
        val spanned = u.commitments.values.any { d >= it.startsOn && d < (it.endedOn ?: day) }
        val state = when {
            d in days -> "read"
            d == day -> "today"
            spanned -> "missed"
            else -> "none"
        }
        obj("day" to d, "state" to state)
    }
    var current = 0
    var d = if (day in days) day else day.minusDays(1)
    while (d in days) { current++; d = d.minusDays(1) }
    var longest = 0
    var run = 0
    var last: LocalDate? = null
    for (x in days) { run = if (last != null && x == last.plusDays(1)) run + 1 else 1; longest = maxOf(longest, run); last = x }
    return obj("current" to current, "longest" to longest, "week" to week)
}

/** Today's pick: a published course of the user's catalog, turning with the day. */
fun Ctx.pick(): JsonObject? {
    val courses = Data.catalogCourses(u.lang).filter { !draft(it) }
    if (courses.isEmpty()) return null
    val c = courses[Math.floorMod(day.toEpochDay(), courses.size.toLong()).toInt()]
    val l = c.lessons.first()
    return obj("day" to day, "course" to card(c), "lesson" to lessonRef(l), "done" to isRead(l), "committed" to (active(c) != null))
}

/** A course the user has not taken up yet, for suggestions. */
fun Ctx.suggestions(like: Course?, lang: String): List<Course> =
    Data.catalogCourses(lang).filter { !draft(it) && it.id != like?.id && u.commitments[it.id]?.status.let { s -> s == null || s == "stopped" } }
        .sortedBy { if (it.shelf == like?.shelf) 0 else 1 }

fun Ctx.today(): JsonObject {
    settle()
    val active = u.commitments.values.filter { it.status == "active" }
    val items = active.mapNotNull { cm -> todayLesson(cm)?.let { (l, state) -> todayItem(cm, l, state) } }
    val tomorrow = active.mapNotNull { cm -> tomorrowLesson(cm)?.let { tomorrowItem(cm, it) } }
    val lapsed = u.commitments.values.filter { it.status == "lapsed" }
    val returning = if (active.isEmpty() && lapsed.isNotEmpty())
        obj("lapsed" to lapsed.map(::myCourse), "suggestion" to suggestions(null, u.lang).firstOrNull()?.let(::card)) else null
    val picks = active.mapNotNull { cm -> todayLesson(cm)?.takeIf { it.second == "ready" }?.first }.map { l ->
        obj("lessonId" to l.id, "courseTitle" to l.course.title, "n" to l.n, "total" to l.course.lessons.size, "title" to l.title, "fact" to l.fact, "courseId" to l.course.id)
    }
    return obj(
        "day" to day, "items" to items, "tomorrow" to tomorrow, "pick" to pick(), "streak" to streak(), "me" to me(),
        "returning" to returning, "picks" to picks,
    )
}

fun Ctx.myCourses(): JsonObject {
    settle()
    val all = u.commitments.values
    return obj(
        "wished" to s.wishes.filter { it.userId == u.id && it.status in setOf("queued", "ready") }.mapNotNull { Data.courses[it.courseId] }.distinct().map(::card),
        "requested" to u.asks.keys.mapNotNull { Data.courses[it] }.map(::card),
        "running" to all.filter { it.status == "active" }.map(::myCourse),
        "kept" to all.filter { it.status == "kept" || it.status == "finished" }.map(::myCourse),
        "stopped" to all.filter { it.status == "stopped" || it.status == "lapsed" }.map(::myCourse),
        "saved" to u.saved.mapNotNull { Data.courses[it] }.map(::card),
    )
}

fun Ctx.detail(c: Course): JsonObject {
    settle()
    val cm = u.commitments[c.id]
    val plate = plateFor(c)
    val bookmark = when {
        s.wishes.any { it.userId == u.id && it.courseId == c.id && it.status in setOf("queued", "ready") } -> "wished"
        c.id in u.asks -> "requested"
        c.id in u.saved -> "saved"
        else -> null
    }
    return obj(
        "course" to card(c),
        "outline" to c.lessons.map { obj("lesson" to lessonRef(it), "state" to outlineState(it)) },
        "commitment" to cm?.let(::commitment), "saved" to (c.id in u.saved), "bookmark" to bookmark,
        "draft" to (if (draft(c)) obj("requested" to (c.id in u.asks)) else null),
        "committedBefore" to (cm != null),
        "wishedBy" to plate?.let { w -> obj("name" to wisher(w), "others" to wanting(w), "mine" to (w.userId == u.id)) },
    )
}

fun Ctx.terms(c: Course): JsonObject {
    val startN = startN(c)
    val startsOn = startsOn(c)
    val blocked = blocked(c)
    return obj(
        "course" to card(c), "startN" to startN, "startsOn" to startsOn,
        "dueOn" to startsOn.plusDays((c.lessons.size - startN).toLong()), "daysOff" to DAYS_OFF,
        "lessons" to c.lessons.size - startN + 1, "dailyLessons" to 1, "dailyMinutes" to (c.lessons.maxOfOrNull { it.minutes } ?: 0),
        "deliverAt" to (u.deliverAt ?: "08:00"), "blocked" to blocked, "me" to me(),
        "certificate" to (if (blocked == null) certificate(c) else null),
    )
}

fun Ctx.certificate(c: Course): JsonObject {
    val cm = u.commitments[c.id]
    val finished = cm != null && cm.status in setOf("kept", "finished")
    val on = if (finished) cm!!.endedOn!! else cm?.let(::dueOn) ?: startsOn(c).plusDays((c.lessons.size - 1).toLong())
    val zh = isZh(c.lang)
    val n = c.lessons.size
    val text = if (zh) obj(
        "heading" to "结业证书", "certify" to "兹证明", "learned" to "已经学会", "contents" to "学习内容", "count" to "共 $n 课",
        "finished" to (if (finished) "完成于 ${date(c.lang, on)}" else "学习中，预计 ${date(c.lang, on)} 完成"),
        "disclaimer" to "本证书仅记录个人阅读，不代表任何资格认证。",
    ) else obj(
        "heading" to "Certificate of completion", "certify" to "This certifies that", "learned" to "has learned to",
        "contents" to "What was covered", "count" to "$n lessons",
        "finished" to (if (finished) "Finished on ${date(c.lang, on)}" else "In progress, due ${date(c.lang, on)}"),
        "disclaimer" to "A record of personal reading, not an accredited qualification.",
    )
    return obj(
        "courseId" to c.id, "lang" to c.lang, "holder" to u.name, "course" to card(c), "goal" to c.goal,
        "lessons" to c.lessons.map { it.title }, "finishedOn" to on, "text" to text,
    )
}

fun Ctx.awards(): JsonObject {
    settle()
    return obj(
        "certificates" to u.commitments.values.filter { it.status != "stopped" }.map { cm ->
            val c = course(cm)
            obj("certificate" to certificate(c), "done" to c.lessons.count(::isRead), "finished" to (cm.status == "kept" || cm.status == "finished"))
        },
        "bookplates" to s.wishes.filter { it.userId == u.id && it.number > 0 }.map(::bookplate),
    )
}

/** The plate shown on a course: the user's own, else the first one granted. */
fun Ctx.plateFor(c: Course): Wish? = s.wishes.filter { it.courseId == c.id && it.number > 0 }.let { plates ->
    plates.firstOrNull { it.userId == u.id } ?: plates.minByOrNull { it.number }
}

/** The wisher's name when the user looks at their own plate or the wisher chose to be named. */
fun Ctx.wisher(w: Wish): String? = s.users[w.userId]?.name?.takeIf { w.userId == u.id || w.credit == "named" }

/** Other people who wished for or asked for the plate's course. */
fun Ctx.wanting(w: Wish): Int {
    val others = s.wishes.filter { it.courseId == w.courseId && it.number > 0 }.map { it.userId } +
        s.users.values.filter { w.courseId in it.asks }.map { it.id }
    return others.toSet().minus(w.userId).size
}

fun Ctx.bookplate(w: Wish): JsonObject {
    val c = Data.courses.getValue(w.courseId!!)
    val mine = w.userId == u.id
    val written = written(c.lessons.first())
    val granted = w.events.lastOrNull { it.first == "queued" }?.second ?: w.createdOn
    val wanting = wanting(w)
    val who = wisher(w)
    val lang = c.lang
    val text = if (isZh(lang)) obj(
        "heading" to "藏书票", "number" to "第 ${w.number} 号", "presented" to "这门课的诞生要感谢",
        "reason" to "${who ?: "一位读者"}的心愿", "status" to (if (written) "已写好，可以阅读" else "正在编写"),
        "closing" to "谢谢你的心愿。", "date" to "许愿于 ${date(lang, w.createdOn)}",
        "wanting" to (if (wanting > 0) "还有 $wanting 位读者也想学" else null), "because" to (if (mine) w.text else null),
        "dates" to "${date(lang, w.createdOn)} 许愿 · ${date(lang, granted)} 采纳", "ready" to (if (written) "第 1 课已就绪" else null),
    ) else obj(
        "heading" to "Ex libris", "number" to "No. ${w.number}", "presented" to "This course exists thanks to",
        "reason" to "the wish of ${who ?: "a reader"}", "status" to (if (written) "Written and ready to read" else "Being written"),
        "closing" to "Thank you for wishing.", "date" to "Wished on ${date(lang, w.createdOn)}",
        "wanting" to (if (wanting > 0) "$wanting more ${if (wanting == 1) "reader wants" else "readers want"} it too" else null),
        "because" to (if (mine) w.text else null),
        "dates" to "Wished ${date(lang, w.createdOn)} · granted ${date(lang, granted)}", "ready" to (if (written) "Lesson 1 is ready" else null),
    )
    return obj(
        "requestId" to w.id, "courseId" to c.id, "lang" to lang, "mine" to mine, "number" to w.number, "wisher" to who,
        "credit" to w.credit, "course" to card(c), "written" to written, "wishedOn" to w.createdOn, "grantedOn" to granted,
        "wanting" to wanting, "text" to text,
    )
}

fun Ctx.request(w: Wish): JsonObject {
    val about = w.about?.let { a ->
        val id = a["courseId"]?.jsonPrimitive?.content
        obj("kind" to (a["kind"]?.jsonPrimitive?.content ?: "outline"), "courseId" to id, "courseTitle" to Data.courses[id]?.title)
    }
    return obj(
        "id" to w.id, "text" to w.text, "status" to w.status, "courseId" to w.courseId, "courseTitle" to Data.courses[w.courseId]?.title,
        "createdOn" to w.createdOn, "about" to about, "events" to w.events.map { obj("status" to it.first, "on" to it.second) },
    )
}

fun Ctx.requests(): JsonObject {
    settle()
    return obj(
        "requests" to s.wishes.filter { it.userId == u.id }.reversed().map(::request),
        "asks" to u.asks.mapNotNull { (id, on) -> Data.courses[id]?.let { c -> obj("course" to card(c), "askedOn" to on, "ready" to written(c.lessons.first())) } },
        "quota" to (me()["requests"]),
    )
}

/** Personal rows ("because you read ...") and the shelf order, for a catalog language. */
fun Ctx.home(lang: String): JsonObject {
    val data = Data.catalogs.getValue(lang)
    val taken = u.commitments.values.filter { it.status != "stopped" }.map(::course).filter { it.lang == lang }
    val rows = taken.take(2).mapNotNull { c ->
        val ids = suggestions(c, lang).filter { it.id !in taken.map(Course::id) }.map { it.id }
        if (ids.isEmpty()) return@mapNotNull null
        val label = if (isZh(lang)) "因为你读了《${c.title}》" else "Because you read ${c.displayName}"
        val why = if (isZh(lang)) "和《${c.title}》相近" else "Close to ${c.displayName}"
        obj("label" to label, "ranked" to false, "courseIds" to ids, "kind" to "because", "about" to obj("courseId" to c.id, "why" to why))
    }
    val shelves = data.shelves.map { it.jsonObject["id"]!!.jsonPrimitive.content }
    return obj("day" to day, "rows" to rows, "shelves" to shelves.sortedBy { id -> if (taken.any { it.shelf == id }) 0 else 1 })
}

fun Ctx.openResult(l: Lesson) = obj(
    "pageId" to l.pageId, "course" to card(l.course), "lesson" to lessonRef(l),
    "commitmentId" to u.commitments[l.course.id]?.id, "done" to isRead(l),
)

/** The receipt for a read lesson. */
fun Ctx.doneResult(l: Lesson, finishedNow: Boolean): JsonObject {
    val c = l.course
    val cm = u.commitments[c.id]
    val today = today()
    val next = u.commitments.values.filter { it.status == "active" && it.courseId != c.id }
        .firstNotNullOfOrNull { other -> todayLesson(other)?.takeIf { it.second == "ready" }?.let { todayItem(other, it.first, "ready") } }
    val finished = if (finishedNow && cm != null) obj(
        "kept" to (cm.status == "kept"), "lessons" to c.lessons.size - cm.startN + 1,
        "days" to ChronoUnit.DAYS.between(cm.startsOn, day) + 1, "suggestions" to suggestions(c, c.lang).take(3).map(::card),
    ) else null
    val invite = cm?.status != "active" && !finishedNow && cm?.status !in setOf("kept", "finished")
    return obj(
        "course" to card(c), "lesson" to lessonRef(l), "today" to today,
        "commitment" to cm?.takeIf { it.status == "active" || finishedNow }?.let(::commitment),
        "next" to next, "tomorrow" to cm?.let { tomorrowLesson(it)?.let { t -> tomorrowItem(it, t) } },
        "finished" to finished, "invite" to invite,
    )
}
