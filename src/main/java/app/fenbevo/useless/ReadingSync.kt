/*
 * Runs the sync as a platform job on an IO coroutine. onStartJob returns true, so the job stays
 * open until the coroutine calls jobFinished. A failed run reports that it needs a retry. A stop
 * from the system cancels the coroutine. enqueue keeps at most one pending job, with ID 801, that
 * persists and needs some network.
 */
package app.fenbevo.useless

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Flushes the library and, when the cloud has an owner, registers reading
 * updates with it. A failed run asks to be rescheduled.
 */
class ReadingSync : JobService() {
  private var job: Job? = null

  override fun onStartJob(params: JobParameters): Boolean {
    val app = application as UselessApp
    job = CoroutineScope(Dispatchers.IO).launch {
      val complete = try {
        app.library.flush()
        if (app.cloud.owner.isNotEmpty()) {
          ReadingUpdates(app).register(app.cloud)
        }
        true
      } catch (failure: CancellationException) {
        throw failure
      } catch (_: Exception) {
        false
      }
      // When complete is false, this asks for a retry under the backoff that enqueue sets:
      // exponential, starting at 30 seconds.
      jobFinished(params, !complete)
    }
    return true
  }

  override fun onStopJob(params: JobParameters): Boolean {
    job?.cancel()
    // Returning true asks the scheduler to run the stopped job again later.
    return true
  }

  companion object {
    fun enqueue(c: Context) {
      val scheduler = c.getSystemService(JobScheduler::class.java)
      // If job 801 is still pending, calling this again leaves it as it is.
      if (scheduler.getPendingJob(801) != null) return
      scheduler.schedule(
        JobInfo.Builder(801, ComponentName(c, ReadingSync::class.java))
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
          .setPersisted(true)
          .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
          .build(),
      )
    }
  }
}
