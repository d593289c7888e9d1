package com.brivetor.player.data

import android.app.job.JobParameters
import android.app.job.JobService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * JobService wrapper for [SeriesFollow.check]. The check runs in a
 * background coroutine and the job is reported finished afterwards,
 * whether or not the check succeeded.
 */
class SeriesCheckJob : JobService() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onStartJob(params: JobParameters): Boolean {
        scope.launch {
            runCatching { SeriesFollow.check(applicationContext) }
            // Passing false asks for no reschedule, even when the check threw.
            jobFinished(params, false)
        }
        // True means work continues asynchronously until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        scope.coroutineContext.cancelChildren()
        // True asks the scheduler to run the job again later.
        return true
    }
}
