/*
 * Wraps a Cloud: document, page and lesson reads pass straight through, and owner and cache come
 * from it. warm fetches the pages that a today object points to. flush posts the owner's queued
 * events from the ReadingCache to the cloud in order and acknowledges each one in the cache.
 */
package app.fenbevo.useless

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class Library(private val cloud: Cloud) {
    val cache: ReadingCache = cloud.cache
    private val flushLock = Mutex()
    val owner: String get() = cloud.owner
    suspend fun get(path: String): JSONObject = cloud.document(path)
    suspend fun page(id: String): String = cloud.page(id)
    suspend fun open(id: String): JSONObject = cloud.openLesson(id)

    /**
     * Takes every items row plus the tomorrow rows whose ready is true, drops empty and repeated
     * pageId values, then fetches each page in turn. An exception stops the remaining fetches.
     */
    suspend fun warm(today: JSONObject) {
        (today.rows("items") + today.rows("tomorrow").filter { it.optBoolean("ready") })
            .map { it.text("pageId") }
            .filter(String::isNotEmpty)
            .distinct()
            .forEach { page(it) }
    }

    /**
     * The mutex lets only one flush run at a time. With target 7 and queued seqs 5, 6, 7, 8, it
     * posts 5 to 7, stops at 8 and returns the done of 7. A stored receipt for targetPage with seq
     * 7 supplies that value before the loop starts. The loop also ends if owner changes during the
     * flush.
     */
    suspend fun flush(target: Long = -1, targetPage: String = ""): JSONObject? = withContext(Dispatchers.IO) {
        flushLock.withLock {
            val profile = owner
            var targetDone: JSONObject? = null
            if (targetPage.isNotEmpty()) {
                val receipt = cache.record(profile, "receipt/$targetPage")
                targetDone = receipt?.takeIf { it.optLong("seq") == target }?.optJSONObject("done")
            }
            while (profile.isNotEmpty() && profile == owner) {
                val item = cache.next(profile) ?: break
                if (target >= 0 && item.seq > target) break
                try {
                    val done = cloud.postEvent(profile, item.page, item.event).optJSONObject("done")
                    cache.acknowledge(profile, item, done)
                    if (item.seq == target) targetDone = done
                } catch (failure: CloudFailure) {
                    // Rejected events are dropped from the queue; other failures abort the flush
                    if (failure.status !in setOf(400, 403, 404)) throw failure
                    cache.acknowledge(profile, item, null)
                    // A rejected target event is dropped from the queue, but its failure still
                    // reaches the caller.
                    if (item.seq == target) throw failure
                }
            }
            targetDone
        }
    }
}
