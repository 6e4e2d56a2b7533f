/*
 * Events are first written to a file-backed EventLog. track sends a batch at once when add reports
 * FLUSH_AT or more buffered events; otherwise it arms one delayed flush. Every send goes through
 * flushNow, whose mutex stops two batches from posting at the same time.
 */
package app.fenbevo.useless

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Buffers events locally and ships them in one batch after 20 events or 15 seconds. */
class Tracker(context: Context, private val cloud: Cloud) {
    private val log = EventLog(FileEventStore(File(context.filesDir, "events.json")))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val sending = Mutex()
    private var timer: Job? = null

    fun track(name: String, vararg props: Pair<String, Any?>) {
        if (log.add(name, props.toMap()) >= EventLog.FLUSH_AT) {
            flush()
            return
        }
        schedule()
    }

    @Synchronized
    private fun schedule() {
        // A running timer is left alone, so during a burst of events the flush fires
        // FLUSH_AFTER_MS after the first event, not the last.
        if (timer?.isActive == true) return
        timer = scope.launch { delay(EventLog.FLUSH_AFTER_MS); flushNow() }
    }

    fun flush() = scope.launch { flushNow() }

    suspend fun flushNow() = sending.withLock { log.flushAll { cloud.json("/events", "POST", it) } }

    fun foreground() {
        log.foreground()?.let { track("app_opened", "cold" to it) }
        flush()
    }

    fun background() = log.background().also { flush() }
}
