/*
 * Wraps a JSON web service for a reading app: each public call moves to the IO dispatcher, takes
 * one shared mutex and goes through fetch, which signs in by device ID when no token is stored and
 * retries once after a 401. The session JSON holds the device, user and token; it is loaded from
 * Vault once and saved again whenever a sign-in reply is adopted. Replies are stored per owner in
 * ReadingCache, so documents, pages and lesson openings can be served from it when the network
 * fails with an IOException. Top-level helpers build and read org.json values and let coroutines
 * await Play services Tasks.
 */
package app.fenbevo.useless

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.play.core.integrity.StandardIntegrityManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.ZoneId
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// JSON object shorthand; null values become JSONObject.NULL.
fun obj(vararg entries: Pair<String, Any?>): JSONObject {
    val result = JSONObject()
    // A null value is stored as JSONObject.NULL, so the key stays in the object and is not dropped
    // by put.
    for ((key, value) in entries) result.put(key, value ?: JSONObject.NULL)
    return result
}

/**
 * Both a missing key and an explicit null return the fallback; for example,
 * {"a":null}.text("a","x") gives "x". Non-string values come back in their string form.
 */
fun JSONObject.text(key: String, fallback: String = ""): String =
    if (isNull(key)) fallback else optString(key, fallback)

// JSON array accessors. An absent or non-array value is an empty list.
fun JSONObject.rows(key: String): List<JSONObject> =
    optJSONArray(key)?.let { array ->
        (0 until array.length()).mapNotNull { index -> array.optJSONObject(index) }
    }.orEmpty()

fun JSONObject.strings(key: String): List<String> =
    optJSONArray(key)?.let { array -> List(array.length()) { array.getString(it) } }.orEmpty()

// Course label from "name", falling back to "title".
val JSONObject.courseName: String
    get() = text("name", text("title"))

// Encodes an identifier for use as a URL path segment.
fun part(id: String): String =
    Uri.encode(id)

// Suspends until the Task succeeds, fails or is cancelled.
suspend fun <T> Task<T>.value(): T = suspendCancellableCoroutine { continuation ->
    addOnSuccessListener { value -> if (continuation.isActive) continuation.resume(value) }
    // Each listener checks isActive, so a result that arrives after the coroutine was cancelled is
    // ignored and does not resume it twice.
    addOnFailureListener { error -> if (continuation.isActive) continuation.resumeWithException(error) }
    addOnCanceledListener { continuation.cancel() }
}

class Cloud(context: Context, val cache: ReadingCache) {
    private var provider: StandardIntegrityManager.StandardIntegrityTokenProvider? = null
    private val app = context.applicationContext
    private val vault = Vault(app)
    /**
     * This one mutable object is shared session state: adopt writes into it and fetch reads it, so
     * it must only be touched while the lock is held.
     */
    private val session = vault.read { ReadingUpdates(app).reset() }
    /**
     * Every public network call holds this lock, so sign-in, retry and cache writes never
     * interleave. The private helpers assume their caller already holds it.
     */
    private val lock = Mutex()
    private val root = "https://service.example/v1".trimEnd('/')

    val owner: String get() = session.text("user")

    /**
     * This call blocks. Redirects are not followed, so a 3xx response ends up as a CloudFailure
     * like any other non-2xx status. The connection is disconnected on every path.
     */
    private fun exchange(method: String, path: String, body: String?, token: String, proof: String? = null): String {
        val connection = URL(root + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 10000
            connection.readTimeout = 20000
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("X-Useless-Lang", app.getString(R.string.ui_language_tag))
            connection.setRequestProperty("X-Useless-TZ", ZoneId.systemDefault().id)
            connection.setRequestProperty("X-Useless-App", "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            // An empty token sends no Authorization header; authenticate relies on this for the
            // device sign-in.
            if (token.isNotEmpty()) connection.setRequestProperty("Authorization", "Bearer $token")
            if (proof != null) connection.setRequestProperty("X-Useless-Play-Integrity", proof)
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = connection.responseCode
            if (status !in 200..299) {
                val error = connection.errorStream?.bufferedReader()?.use { reader -> runCatching { JSONObject(reader.readText()) }.getOrNull() }
                // For example, a 503 whose body is {"error":"maintenance"} gives CloudFailure(503,
                // "maintenance", the generic server message, null). A body that is not JSON gives
                // the code "http_error".
                throw CloudFailure(status, error?.text("error") ?: "http_error", error?.text("message")?.takeIf(String::isNotBlank) ?: app.getString(R.string.error_server), error?.text("availableOn")?.takeIf(String::isNotBlank))
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun adopt(reply: JSONObject) {
        val user = reply.getJSONObject("me").getString("userId")
        // When the service returns a different user ID, the previous owner's cache is cleared and
        // reading updates are reset before the session switches accounts.
        if (owner.isNotEmpty() && owner != user) {
            cache.clear(owner)
            ReadingUpdates(app).reset()
        }
        session.put("user", user).put("token", reply.getString("token"))
        vault.save(session)
    }

    private fun authenticate() {
        // For example, a tag of "zh-TW" sends "zh-Hans". Every tag that does not start with "zh"
        // sends "en".
        val language = app.getString(R.string.ui_language_tag).let { if (it.startsWith("zh")) "zh-Hans" else "en" }
        val body = obj("deviceId" to session.getString("device"), "platform" to "android", "lang" to language).toString()
        adopt(JSONObject(exchange("POST", "/auth/device", body, "")))
    }

    private suspend fun fetch(path: String, method: String, body: String?, signed: Boolean): String {
        if (session.text("token").isEmpty()) authenticate()
        // The owner is read before the request so that a sign-in after a 401 that maps this device
        // to another user raises AccountChanged. Without that check the request would be replayed
        // for the wrong account. Only one retry is made, and a second 401 propagates.
        val user = owner
        try {
            return fetchRun(method, path, body, signed)
        } catch (failure: CloudFailure) {
            if (failure.status != 401) throw failure
            authenticate()
            if (user != owner) throw AccountChanged()
            return fetchRun(method, path, body, signed)
        }
    }

    private suspend fun fetchRun(method: String, path: String, body: String?, signed: Boolean): String {
        val token = session.getString("token")
        val proof = if (signed) proof(path, body ?: "") else null
        return exchange(method, path, body, token, proof)
    }

    suspend fun json(path: String, method: String = "GET", data: JSONObject? = null, signed: Boolean = false): JSONObject = withContext(Dispatchers.IO) {
        lock.withLock {
            // Any reply that carries both "token" and "me" is adopted as a new session, whatever
            // endpoint returned it.
            JSONObject(fetch(path, method, data?.toString(), signed)).also { reply ->
                if (reply.has("token") && reply.has("me")) adopt(reply)
            }
        }
    }

    // Stores every fetched document. When the GET fails with an I/O error and a
    // copy is stored, that copy is served; with nothing stored the error stands.
    suspend fun document(path: String): JSONObject = withContext(Dispatchers.IO) {
        lock.withLock {
            try {
                // Documents are cached under the owner and the raw request path.
                JSONObject(fetch(path, "GET", null, signed = false)).also { reply -> cache.put(owner, path, reply.toString()) }
            } catch (network: IOException) {
                cache.record(owner, path) ?: throw network
            }
        }
    }

    /**
     * The caller must hold the lock. The cache key uses the raw ID, while the request path uses
     * the encoded ID.
     */
    private suspend fun storedPage(id: String): String {
        cache.get(owner, "html/$id")?.let { return it }
        val html = fetch("/pages/${part(id)}", "GET", null, signed = false)
        cache.put(owner, "html/$id", html)
        return html
    }

    // Per-user page cache for reading; a page is fetched only when it is not stored yet.
    suspend fun page(id: String): String = withContext(Dispatchers.IO) { lock.withLock { storedPage(id) } }

    // On an I/O failure it serves the last stored open reply for this lesson;
    // for a lesson never opened before the error stands.
    suspend fun openLesson(id: String): JSONObject = withContext(Dispatchers.IO) {
        lock.withLock {
            try {
                JSONObject(fetch("/lessons/${part(id)}/open", "POST", "{}", signed = false)).also { reply ->
                    storedPage(reply.getString("pageId"))
                    cache.put(owner, "open/$id", reply.toString())
                }
            } catch (network: IOException) {
                cache.offlineOpen(owner, id) ?: throw network
            }
        }
    }
    suspend fun postEvent(user: String, page: String, event: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        lock.withLock {
            // Events captured for one account are refused once the session belongs to another
            // user. The single event is sent wrapped as {"events":[event]}.
            if (user != owner) throw AccountChanged()
            JSONObject(fetch("/pages/${part(page)}/events", "POST", obj("events" to JSONArray().put(event)).toString(), signed = false))
        }
    }

    private suspend fun proof(path: String, body: String): String? {
        return null
    }
}
