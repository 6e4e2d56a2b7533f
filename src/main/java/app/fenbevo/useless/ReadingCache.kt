/*
 * Keeps per-owner reading data in SQLite, in a key-value table of strings and JSON records and an
 * ordered queue of outgoing events. enqueue applies an event to the page's cached state and queues
 * it. next returns the oldest queued event without removing it, and acknowledge removes it.
 * offlineOpen picks a cached page item for a lesson, but only when that page's HTML is also
 * cached.
 */
package app.fenbevo.useless

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.time.LocalDate
import org.json.JSONObject

class ReadingCache(context: Context) : SQLiteOpenHelper(context, "reading.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // The (owner,key) primary key makes each key unique per owner, which lets put overwrite
        // the old value.
        db.execSQL("CREATE TABLE data(owner TEXT, key TEXT, value TEXT NOT NULL, PRIMARY KEY(owner,key))")
        // seq is an integer primary key, so SQLite assigns it and queue order follows insertion.
        db.execSQL("CREATE TABLE queue(seq INTEGER PRIMARY KEY, owner TEXT NOT NULL, page TEXT NOT NULL, body TEXT NOT NULL)")
        db.execSQL("CREATE INDEX queued_owner ON queue(owner,seq)")
    }

    fun get(owner: String, key: String): String? = readableDatabase.rawQuery(
        "SELECT value FROM data WHERE owner=? AND key=?", arrayOf(owner, key),
    ).use { if (it.moveToFirst()) it.getString(0) else null }

    fun record(owner: String, key: String) = get(owner, key)?.let(::JSONObject)

    fun put(owner: String, key: String, value: String) {
        writableDatabase.execSQL("INSERT OR REPLACE INTO data VALUES(?,?,?)", arrayOf(owner, key, value))
    }

    /**
     * Deletes the owner's cached values and queued events in one transaction, so neither survives
     * without the other.
     */
    fun clear(owner: String) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            listOf("data", "queue").forEach { db.delete(it, "owner=?", arrayOf(owner)) }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * First searches the cached /today record for the lesson id. On the cached day it looks among
     * items whose state is ready or done. On the day after, it looks among tomorrow items flagged
     * ready.
     */
    fun offlineOpen(owner: String, lesson: String, day: LocalDate = LocalDate.now()): JSONObject? {
        val cached = record(owner, "/today")
        val dayText = day.toString()
        var item = when {
            cached == null -> null
            dayText == cached.text("day") -> cached.rows("items").firstOrNull {
                it.optJSONObject("lesson")?.text("id") == lesson && it.text("state") in setOf("ready", "done")
            }
            dayText == LocalDate.parse(cached.getString("day")).plusDays(1).toString() -> cached.rows("tomorrow").firstOrNull {
                it.optJSONObject("lesson")?.text("id") == lesson && it.optBoolean("ready")
            }
            else -> null
        }
        // A match without a pageId cannot point at a page, so it is dropped before the fallback.
        if (item?.isNull("pageId") == true) item = null
        if (item == null) {
            // The fallback is the item stored under open/lesson. It is kept only if it is done,
            // its lesson n is 1, or that page's cached state is done.
            item = record(owner, "open/$lesson")
            if (item != null && !item.optBoolean("done") && item.getJSONObject("lesson").optInt("n") != 1) {
                val state = record(owner, "state/${item.text("pageId")}")
                if (state?.optBoolean("done") != true) item = null
            }
        }
        // The result is returned only if that page's HTML is cached; otherwise null.
        return item?.takeIf { get(owner, "html/${it.text("pageId")}") != null }
    }

    /**
     * Folds the event into the page's cached state and appends it to the queue in one transaction,
     * then returns the new seq. Events of unknown type are queued without changing the state.
     */
    fun enqueue(owner: String, page: String, event: JSONObject): Long {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val state = record(owner, "state/$page") ?: obj()
            val item = event.text("item")
            when (event.text("type")) {
                "answer" -> {
                    val answers = state.optJSONObject("answers") ?: obj()
                    val old = answers.optJSONObject(item)
                    // attempts is the larger of the previous count plus one and the event's
                    // attempt. Previous 2 with event 1 gives 3; previous 2 with event 5 gives 5.
                    answers.put(item, obj("choice" to event.opt("choice"), "correct" to event.opt("correct"), "attempts" to maxOf((old?.optInt("attempts") ?: 0) + 1, event.optInt("attempt"))))
                    state.put("answers", answers)
                }
                "interact" -> state.put("interact", (state.optJSONObject("interact") ?: obj()).apply { put(item, event.opt("value")) })
                "rate" -> if (event.text("value") in setOf("up", "down")) state.put("rate", event.text("value"))
                "done" -> state.put("done", true)
            }
            put(owner, "state/$page", state.toString())
            return db.insertOrThrow("queue", null, ContentValues().apply { put("owner", owner); put("page", page); put("body", event.toString()) })
                .also { db.setTransactionSuccessful() }
        } finally { db.endTransaction() }
    }

    fun next(owner: String): Pending? = readableDatabase.rawQuery(
        "SELECT seq,page,body FROM queue WHERE owner=? ORDER BY seq LIMIT 1", arrayOf(owner),
    ).use { if (it.moveToFirst()) Pending(it.getLong(0), it.getString(1), JSONObject(it.getString(2))) else null }

    fun acknowledge(owner: String, entry: Pending, done: JSONObject?) {
        // Any event other than done is just deleted from the queue.
        if (entry.event.text("type") != "done") return sent(entry.seq)
        val db = writableDatabase
        db.beginTransaction()
        try {
            put(owner, "receipt/${entry.page}", obj("seq" to entry.seq, "done" to done).toString())
            // With a reply, its today object replaces the cached /today. Without one, the page's
            // done flag is recomputed from the queue.
            if (done != null) put(owner, "/today", done.getJSONObject("today").toString()) else record(owner, "state/${entry.page}")?.let {
                // The page stays done only while a later "done" event for it is still queued.
                val pending = db.rawQuery(
                    "SELECT body FROM queue WHERE owner=? AND page=? AND seq>?",
                    arrayOf(owner, entry.page, entry.seq.toString()),
                ).use { rows -> generateSequence { if (rows.moveToNext()) JSONObject(rows.getString(0)) else null }.any { it.text("type") == "done" } }
                // If a later done event for the page is still queued, the page stays done;
                // otherwise done becomes false.
                put(owner, "state/${entry.page}", it.put("done", pending).toString())
            }
            sent(entry.seq)
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    fun sent(seq: Long) { writableDatabase.delete("queue", "seq=?", arrayOf(seq.toString())) }

    override fun onUpgrade(db: SQLiteDatabase, from: Int, to: Int) = Unit
    data class Pending(val seq: Long, val page: String, val event: JSONObject)
}
