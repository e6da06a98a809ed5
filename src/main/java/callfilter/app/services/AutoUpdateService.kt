/*
 * Job service that does no work: returning false from onStartJob tells the scheduler the run is
 * done.
 */
package callfilter.app.services

import android.app.job.JobParameters
import android.app.job.JobService

/** The target of the periodic update job 89. What a run fetches is not named yet: it ends at once. */
class AutoUpdateService : JobService() {

    override fun onStartJob(params: JobParameters?) = false

    override fun onStopJob(params: JobParameters?) = false
}
