package lv.welnemex.famipilot.child

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

object Scheduler {
    const val SYNC_JOB_ID = 1

    /** A periodic background sync, every 15 minutes (JobScheduler's shortest period). */
    fun schedule(ctx: Context) {
        val job = JobInfo.Builder(SYNC_JOB_ID, ComponentName(ctx, SyncJobService::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(15L * 60L * 1000L)
            .build()
        (ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(job)
    }
}

class SyncJobService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        // The sync makes network calls, so it runs off the main thread; a failed one is retried.
        Thread {
            val failed = try {
                CommandExecutor(this).syncOnce()
                false
            } catch (_: Exception) {
                true
            }
            jobFinished(params, failed)
        }.start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true
}
