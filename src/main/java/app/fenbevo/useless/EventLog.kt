package app.fenbevo.useless

import java.io.IOException
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

// The persistent outbox for product events. A tap never blocks and never
// awaits the network: [add] writes synchronously, [flush] only moves what's
// already persisted.
//
// Pure and Android-free: durability is one injectable [EventStore] blob read
// exactly once at construction, so it runs on the plain JVM with an in-memory
// store.
class EventLog(
    private val store: EventStore,
    private val now: () -> Long = System::currentTimeMillis,
    private val newSession: () -> String = { UUID.randomUUID().toString() },
) {
    enum class Outcome { Empty, Sent, Kept, Dropped }

    // FIFO; `_n` is an enqueue serial that identifies entries for removal and
    // never reaches the wire.
    private val queue = mutableListOf<JSONObject>()
    private var serial = 0L

    var session: String = newSession()
        private set

    private var started = false
    private var leftAt = 0L

    // The one blocking read: a persisted batch must survive the process being
    // killed between a tap and the next flush. Corrupt → start empty.
    init {
        try {
            val arr = JSONArray(store.read() ?: "[]")
            for (i in 0 until arr.length()) {
                // `_n` is never saved, so serials are reassigned on every load, starting at 1.
                arr.optJSONObject(i)?.let { queue += it.put("_n", ++serial) }
            }
        } catch (_: Throwable) {
            // Corrupt outbox → start empty rather than crash the app.
        }
        // Caps an oversized stored queue; the trimmed state reaches the store on the next save.
        trim()
    }

    val size: Int @Synchronized get() = queue.size

    // Enqueue one event. Persists synchronously and returns the queue size.
    @Synchronized
    fun add(name: String, props: Map<String, Any?> = emptyMap()): Int {
        val p = JSONObject()
        for ((k, v) in props) when (v) {
            is String -> p.put(k, v.take(200))
            // Only JSON-native scalars; nested values are not serialised into
            // the persisted outbox.
            is Boolean, is Int, is Long -> p.put(k, v)
            is Number -> p.put(k, v.toDouble())
            else -> continue // null and non-JSON-native values are dropped, not stringified
        }
        queue += JSONObject()
            .put("name", name)
            .put("at", iso(now()))
            .put("session", session)
            .put("props", p)
            .put("_n", ++serial)
        trim()
        save()
        return queue.size
    }

    // `null` = resumed within SESSION_GAP_MS, `true` = first foreground ever,
    // `false` = new session opened.
    fun foreground(): Boolean? = synchronized(this) {
        if (started) {
            // Without a background() since the last foreground, idle counts as 0 and the session
            // resumes.
            val idle = if (leftAt > 0) now() - leftAt else 0L
            leftAt = 0L
            if (idle < SESSION_GAP_MS) return null // resumed inside the gap — same session
            session = newSession()
            return false // new session
        }
        started = true
        leftAt = 0L
        true // cold launch
    }

    @Synchronized
    fun background() {
        leftAt = now()
    }

    // ---- flush ----------------------------------------------------------

    @Synchronized
    private fun batch(): List<JSONObject> = queue.take(BATCH)

    @Synchronized
    private fun remove(batch: List<JSONObject>) {
        // Match by serial, not position: adds and trims may run while post is suspended and shift
        // indices. Entries already trimmed away are simply not found.
        val ids = batch.map { it.optLong("_n") }.toSet()
        queue.removeAll { it.optLong("_n") in ids }
        save()
    }

    // Sends one batch. [post] receives the wire body (`{sentAt, events:[…]}`)
    // and throws on any transport failure. No retry within a batch.
    suspend fun flush(post: suspend (JSONObject) -> Unit): Outcome {
        // Snapshot taken under the lock; post then runs unlocked, so add is never held up by the
        // network.
        val batch = batch()
        if (batch.isEmpty()) return Outcome.Empty
        val events = JSONArray()
        // Copies each entry so stripping `_n` leaves the queued object, and its removal key,
        // intact.
        for (e in batch) events.put(JSONObject(e.toString()).apply { remove("_n") })
        return try {
            post(JSONObject().put("sentAt", iso(now())).put("events", events))
            remove(batch)
            Outcome.Sent
        } catch (e: CancellationException) {
            throw e // a cancelled flush (owner gone) is no verdict on the batch
        } catch (e: CloudFailure) {
            // A 401 and any 5xx fall through to Kept, leaving the batch for a later flush.
            if (e.status in 400..499 && e.status != 401) {
                // A 4xx other than 401 is a payload the cloud will never take:
                // drop the batch so it can't block the queue.
                remove(batch)
                Outcome.Dropped
            } else Outcome.Kept
        } catch (_: IOException) {
            Outcome.Kept
        } catch (_: Exception) {
            Outcome.Kept
        }
    }

    // Drains the queue while batches keep moving, with a safety cap. Stops on
    // empty, on a kept (transient) failure, or after six rounds, and reports
    // the last moving outcome.
    suspend fun flushAll(post: suspend (JSONObject) -> Unit): Outcome {
        var last = Outcome.Empty
        // Six rounds of BATCH = 100 move up to 600 events, more than LIMIT can hold.
        repeat(6) {
            when (val out = flush(post)) {
                Outcome.Empty -> return last
                // Kept ends the drain at once, so a transient failure is not retried in a loop.
                Outcome.Kept -> return out
                else -> last = out
            }
        }
        return last
    }

    // ---- storage --------------------------------------------------------

    private fun trim() {
        // For example, a 501st add drops the first entry and keeps 500.
        while (queue.size > LIMIT) queue.removeAt(0) // drop the OLDEST
    }

    private fun save() = store.write(
        JSONArray().apply { queue.forEach { put(JSONObject(it.toString()).apply { remove("_n") }) } }.toString(),
    )

    companion object {
        const val BATCH = 100
        const val FLUSH_AFTER_MS = 15000L
        const val FLUSH_AT = 20
        const val LIMIT = 500
        // 1,800,000 ms is 30 minutes in the background before a new session opens.
        const val SESSION_GAP_MS = 1800000L

        // UTC-anchored ISO-8601 with milliseconds.
        private val stamp = DateTimeFormatter
            .ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(ZoneOffset.UTC)

        internal fun iso(millis: Long): String =
            stamp.format(Instant.ofEpochMilli(millis))
    }
}
