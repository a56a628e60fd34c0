package com.cybemex.discoverdailymi.engage

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.app.job.JobWorkItem
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import androidx.core.app.JobIntentService
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler

/**
 * Robolectric's JobScheduler keeps enqueued jobs without running them. This one runs each work item
 * at once, as the system would: on a worker thread of its own, through the JobIntentService's
 * onHandleWork.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class RunningJobScheduler : ShadowJobScheduler.ShadowJobSchedulerImpl() {

    @Implementation
    override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
        val application = RuntimeEnvironment.getApplication()
        val service = application.classLoader.loadClass(job.service.className)
            .getDeclaredConstructor().newInstance() as JobIntentService
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }.invoke(service, application)
        val onHandleWork = JobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
            .apply { isAccessible = true }
        val worker = Thread { onHandleWork.invoke(service, work.intent) }
        worker.start()

        return JobScheduler.RESULT_SUCCESS
    }
}
