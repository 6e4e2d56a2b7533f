// Endpoints of the cloud stand-in (a local replacement of the app's cloud service, for tests and
// local runs): the API under https://service.example/v1 and the update manifest on apps.example.
package stubs.cloud

import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeParseException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** An error reply: {"error": code, "message"?, "availableOn"?}. */
class Fail(val status: Int, val code: String, message: String? = null, val availableOn: LocalDate? = null) : Exception(message ?: code)

class Reply(val status: Int, val type: String, val body: ByteArray) {
    companion object {
        fun json(o: JsonObject, status: Int = 200) = Reply(status, "application/json; charset=utf-8", o.toString().toByteArray())
        fun html(text: String) = Reply(200, "text/html; charset=utf-8", text.toByteArray())
    }
}

/** One request: method, host, decoded path segments after the host, query, a few headers, JSON body. */
class Call(val method: String, val host: String, val path: List<String>, val query: Map<String, String>, val token: String?, val zone: java.time.ZoneId, val body: JsonObject)

private val random = SecureRandom()
private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]{2,}$")

private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
private fun JsonObject.bool(key: String) = (this[key] as? JsonPrimitive)?.booleanOrNull
private fun ok() = Reply.json(obj("ok" to true))

private fun clockTime(text: String?, field: String): String {
    val t = text ?: throw Fail(400, "bad_time", "$field must be HH:mm")
    if (!Regex("^\\d\\d:\\d\\d$").matches(t)) throw Fail(400, "bad_time", "$field must be HH:mm")
    try { LocalTime.parse(t) } catch (e: DateTimeParseException) { throw Fail(400, "bad_time", "$field must be HH:mm") }
    return t
}

fun route(s: State, c: Call): Reply {
    if (c.host == "apps.example") {
        if (c.method == "GET" && c.path == listOf("download", "android")) return Reply.json(
            obj("packageName" to CloudStandIn.updatePackageName, "versionCode" to CloudStandIn.updateVersionCode, "versionName" to CloudStandIn.updateVersionName),
        )
        throw Fail(404, "not_found")
    }
    if (c.host != "service.example" || c.path.firstOrNull() != "v1") throw Fail(404, "not_found")
    val p = c.path.drop(1)
    val day = CloudStandIn.today ?: LocalDate.now(c.zone)
    val time = CloudStandIn.now ?: LocalTime.now(c.zone)
    fun on(method: String) { if (c.method != method) throw Fail(405, "method_not_allowed") }
    // Endpoints without a session.
    when (p) {
        listOf("auth", "device") -> { on("POST"); return device(s, c, day) }
        listOf("demo", "clock") -> { on("POST"); return clock(c) }
    }
    val (userId, device) = s.tokens[c.token] ?: throw Fail(401, "unauthorized", "unknown or expired token")
    val x = Ctx(s, s.users.getValue(userId), day, time)
    val u = x.u
    fun course(id: String) = Data.courses[id] ?: throw Fail(404, "not_found", "no course $id")
    fun signedIn() { if (u.email == null) throw Fail(403, "not_signed_in", "sign in first") }
    return when {
        p == listOf("today") -> { on("GET"); Reply.json(x.today()) }
        p == listOf("catalog") -> { on("GET"); Reply.json(catalog(if (u.lang in Data.catalogs) u.lang else "en")) }
        p == listOf("me", "home") -> {
            on("GET")
            val lang = c.query["lang"]?.takeIf { it in Data.catalogs } ?: u.lang.takeIf { it in Data.catalogs } ?: "en"
            Reply.json(x.home(lang))
        }
        p == listOf("search") -> {
            on("GET")
            val q = c.query["q"].orEmpty().trim()
            val ids = search(q)
            Reply.json(obj("q" to q, "courseIds" to ids, "available" to ids.isNotEmpty()))
        }
        p == listOf("me", "courses") -> { on("GET"); Reply.json(x.myCourses()) }
        p == listOf("me") -> when (c.method) {
            "GET" -> Reply.json(x.me())
            "PATCH" -> Reply.json(patchMe(x, c.body))
            "DELETE" -> {
                s.users.remove(u.id)
                s.tokens.entries.removeIf { it.value.first == u.id }
                s.wishes.removeIf { it.userId == u.id }
                Reply.json(guest(s, u.lang, device, day))
            }
            else -> throw Fail(405, "method_not_allowed")
        }
        p == listOf("auth", "signout") -> {
            on("POST")
            s.tokens.entries.removeIf { it.value == u.id to device }
            Reply.json(guest(s, u.lang, device, day))
        }
        p == listOf("auth", "email") || p == listOf("me", "email") -> {
            on("POST")
            val email = email(c.body)
            if (p[0] == "me") s.byEmail(email)?.let { if (it != u) throw Fail(409, "email_taken", "this email belongs to another account") }
            val code = (random.nextInt(900000) + 100000).toString()
            s.codes[email.lowercase()] = code
            CloudStandIn.deliver(email, code)
            Reply.json(obj("sentTo" to email))
        }
        p == listOf("auth", "email", "verify") || p == listOf("me", "email", "verify") -> {
            on("POST")
            val email = email(c.body)
            val code = c.body.str("code")
            if (code == null || s.codes[email.lowercase()] != code) throw Fail(400, "bad_code", "wrong or expired code")
            val other = s.byEmail(email)
            if (p[0] == "me") {
                if (other != null && other != u) throw Fail(409, "email_taken", "this email belongs to another account")
                s.codes.remove(email.lowercase())
                u.email = email
                return Reply.json(obj("me" to x.me()))
            }
            if (other != null && other != u && c.body.bool("replace") != true) throw Fail(409, "account_exists", "an account with this email exists")
            s.codes.remove(email.lowercase())
            val target = when {
                other != null -> other
                u.email == null -> u.also { it.email = email }
                else -> s.newUser(u.lang, day).also { it.email = email }
            }
            if (target == u) return Reply.json(obj("token" to c.token, "me" to x.me()))
            s.tokens.remove(c.token)
            val token = s.issue(target, device)
            Reply.json(obj("token" to token, "me" to Ctx(s, target, day, time).me()))
        }
        p == listOf("me", "keep") -> {
            on("POST")
            val id = c.body.str("courseId") ?: throw Fail(400, "bad_request", "courseId is missing")
            val kept = x.active(course(id)) ?: throw Fail(404, "not_running", "$id is not running")
            u.commitments.values.filter { it.status == "active" && it != kept }.forEach(x::stop)
            ok()
        }
        p == listOf("plus", "preview") -> { on("POST"); u.plan = "plus"; u.planVia = "preview"; ok() }
        p == listOf("me", "awards") -> { on("GET"); Reply.json(x.awards()) }
        p.size == 2 && p[0] == "courses" -> { on("GET"); Reply.json(x.detail(course(p[1]))) }
        p.size == 3 && p[0] == "courses" -> courseAction(x, c, course(p[1]), p[2], ::on, ::signedIn)
        p.size == 3 && p[0] == "lessons" && p[2] == "open" -> {
            on("POST")
            val l = Data.lesson(p[1]) ?: throw Fail(404, "not_found", "no lesson ${p[1]}")
            x.settle()
            if (x.draft(l.course) || !x.written(l)) throw Fail(403, "not_written", "this lesson is not written yet")
            if (!x.openable(l)) throw Fail(403, "locked", "this lesson is not open yet")
            Reply.json(x.openResult(l))
        }
        p.size == 2 && p[0] == "pages" -> {
            on("GET")
            Reply.html(page(pageLesson(x, p[1])))
        }
        p.size == 3 && p[0] == "pages" && p[2] == "events" -> { on("POST"); pageEvents(x, pageLesson(x, p[1]), c.body) }
        p == listOf("events") -> {
            on("POST")
            val events = c.body["events"] as? JsonArray ?: throw Fail(400, "bad_request", "events is missing")
            events.forEach { CloudStandIn.track(it.toString()) }
            Reply.json(obj("accepted" to events.size))
        }
        p == listOf("requests") -> when (c.method) {
            "GET" -> Reply.json(x.requests())
            "POST" -> { signedIn(); Reply.json(wish(x, c.body)) }
            else -> throw Fail(405, "method_not_allowed")
        }
        p == listOf("requests", "check") -> {
            on("POST")
            val text = c.body.str("text").orEmpty().trim()
            val readable = similar(text).filter { !x.draft(Data.courses.getValue(it)) }
            Reply.json(obj("q" to text, "courseIds" to readable, "available" to (x.wishesToday() < WISHES_PER_DAY)))
        }
        p.size == 3 && p[0] == "requests" -> {
            x.settle()
            val w = s.wishes.firstOrNull { it.id == p[1] } ?: throw Fail(404, "not_found", "no request ${p[1]}")
            when (p[2]) {
                "bookplate" -> { on("GET"); if (w.number == 0) throw Fail(404, "no_bookplate"); Reply.json(x.bookplate(w)) }
                "credit" -> {
                    on("PUT")
                    if (w.userId != u.id) throw Fail(404, "not_found", "no request ${p[1]}")
                    val credit = c.body.str("credit")
                    if (credit != "named" && credit != "anonymous") throw Fail(400, "bad_credit", "credit is named or anonymous")
                    w.credit = credit
                    ok()
                }
                else -> throw Fail(404, "not_found")
            }
        }
        else -> throw Fail(404, "not_found")
    }
}

private fun device(s: State, c: Call, day: LocalDate): Reply {
    val device = c.body.str("deviceId")?.takeIf { it.isNotBlank() } ?: throw Fail(400, "bad_request", "deviceId is missing")
    val lang = if (c.body.str("lang")?.startsWith("zh") == true) "zh-Hans" else "en"
    val user = s.devices[device]?.let { s.users[it] } ?: s.newUser(lang, day)
    val token = s.issue(user, device)
    return Reply.json(obj("token" to token, "me" to Ctx(s, user, day, LocalTime.NOON).me()))
}

/** A fresh guest bound to the device, as {token, me}; used by sign-out and account deletion. */
private fun guest(s: State, lang: String, device: String, day: LocalDate): JsonObject {
    val user = s.newUser(lang, day)
    return obj("token" to s.issue(user, device), "me" to Ctx(s, user, day, LocalTime.NOON).me())
}

/** {"day": "yyyy-MM-dd", "time"?: "HH:mm"} or {"now": "yyyy-MM-dd[THH:mm[:ss]]"}; {} goes back to the real clock. */
private fun clock(c: Call): Reply {
    val now = c.body.str("now")
    val day = c.body.str("day") ?: now?.take(10)
    val time = c.body.str("time") ?: now?.takeIf { it.length >= 16 }?.substring(11, 16)
    try {
        CloudStandIn.today = day?.let(LocalDate::parse)
        CloudStandIn.now = time?.let(LocalTime::parse)
    } catch (e: DateTimeParseException) {
        throw Fail(400, "bad_request", "day is yyyy-MM-dd and time HH:mm")
    }
    return ok()
}

private fun email(body: JsonObject): String {
    val email = body.str("email")?.trim().orEmpty()
    if (!EMAIL.matches(email)) throw Fail(400, "bad_email", "this does not look like an email address")
    return email
}

private fun patchMe(x: Ctx, body: JsonObject): JsonObject {
    val u = x.u
    if ("name" in body) u.name = body.str("name")?.trim()?.take(40)?.takeIf { it.isNotEmpty() }
    body.str("lang")?.let { if (it in Data.catalogs) u.lang = it }
    if ("deliverAt" in body) u.deliverAt = if (body["deliverAt"] is JsonNull) null else clockTime(body.str("deliverAt"), "deliverAt")
    body.bool("plusIntroSeen")?.let { u.plusIntroSeen = it }
    return x.me()
}

private fun courseAction(x: Ctx, c: Call, course: Course, action: String, on: (String) -> Unit, signedIn: () -> Unit): Reply {
    val u = x.u
    x.settle()
    return when (action) {
        "terms" -> { on("GET"); Reply.json(x.terms(course)) }
        "commit" -> {
            on("POST")
            val deliverAt = if (c.body["deliverAt"] == null) u.deliverAt ?: "08:00" else clockTime(c.body.str("deliverAt"), "deliverAt")
            x.blocked(course)?.let { reason ->
                val message = when (reason) {
                    "slots" -> "the free plan holds $FREE_SLOTS courses at a time"
                    "cooldown" -> "you can start another course on ${x.nextCommitOn}"
                    "active" -> "you are already learning this course"
                    "draft" -> "this course is not written yet"
                    else -> "you have read every lesson of this course"
                }
                throw Fail(409, reason, message)
            }
            val cm = x.commit(course, deliverAt)
            val first = u.commitmentsMade == 1
            Reply.json(obj(
                "commitment" to x.commitment(cm), "today" to x.today(), "first" to first,
                "showPlusIntro" to (first && u.plan == "free" && !u.plusIntroSeen),
            ))
        }
        "stop" -> {
            on("POST")
            val cm = u.commitments[course.id]?.takeIf { it.status == "active" || it.status == "lapsed" }
                ?: throw Fail(404, "not_running", "${course.id} is not running")
            x.stop(cm)
            ok()
        }
        "save" -> {
            on("POST")
            if (flag(c.body, "saved")) u.saved += course.id else u.saved -= course.id
            ok()
        }
        "ask" -> {
            on("POST")
            signedIn()
            if (!x.draft(course)) throw Fail(409, "not_draft", "this course is already written")
            u.asks.putIfAbsent(course.id, x.day)
            ok()
        }
        "certificate" -> { on("GET"); Reply.json(x.certificate(course)) }
        "bookplate" -> { on("GET"); Reply.json(x.bookplate(x.plateFor(course) ?: throw Fail(404, "no_bookplate"))) }
        "commitment" -> {
            on("PATCH")
            val cm = u.commitments[course.id] ?: throw Fail(404, "not_committed", "no commitment on ${course.id}")
            if ("deliverAt" in c.body) cm.deliverAt = clockTime(c.body.str("deliverAt"), "deliverAt")
            c.body.bool("remind")?.let { cm.remind = it }
            Reply.json(obj("commitment" to x.commitment(cm), "today" to x.today()))
        }
        else -> throw Fail(404, "not_found")
    }
}

private fun flag(body: JsonObject, key: String) =
    (body[key] as? JsonPrimitive)?.booleanOrNull ?: throw Fail(400, "bad_request", "$key must be true or false")

/** The lesson of a page id "<lessonId>-v1". */
private fun pageLesson(x: Ctx, pageId: String): Lesson =
    pageId.removeSuffix("-v1").takeIf { it != pageId }?.let(Data::lesson)?.takeIf { x.written(it) && !x.draft(it.course) }
        ?: throw Fail(404, "not_found", "no page $pageId")

private fun pageEvents(x: Ctx, l: Lesson, body: JsonObject): Reply {
    val events = body["events"] as? JsonArray ?: throw Fail(400, "bad_request", "events is missing")
    x.settle()
    var accepted = 0
    var done: JsonObject? = null
    for (e in events) {
        val event = e as? JsonObject ?: continue
        when (event.str("type")) {
            "answer", "interact", "rate", "flag" -> { x.u.pageEvents += l.pageId to event; accepted++ }
            "done" -> {
                if (!x.openable(l)) throw Fail(403, "locked", "this lesson is not open")
                val finished = x.read(l)
                done = x.doneResult(l, finished)
                accepted++
            }
        }
    }
    return Reply.json(obj("accepted" to accepted, "done" to done))
}

private fun wish(x: Ctx, body: JsonObject): JsonObject {
    val text = body.str("text")?.trim().orEmpty()
    if (text.isEmpty()) throw Fail(400, "empty_text", "write what you wish for")
    if (text.length > 1000) throw Fail(400, "too_long", "at most 1000 characters")
    val about = body["about"] as? JsonObject
    about?.let { a -> if (Data.courses[a.str("courseId")] == null) throw Fail(400, "bad_about", "about names no course") }
    if (x.wishesToday() >= WISHES_PER_DAY) throw Fail(429, "request_limit", "$WISHES_PER_DAY wishes a day", x.day.plusDays(1))
    val dismissed = (body["dismissed"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
    val w = Wish(newId("r"), x.u.id, text, about, dismissed, x.day)
    x.s.wishes += w
    return x.request(w)
}
