package com.talmetia.godotFirebaseEssentials

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Enqueued once per data message; it gets no input and finishes with success at once.
 */
class CloudMessagingWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    // Runs on the Worker's background thread; currently just reports success
    override fun doWork(): Result {
        return Result.success()
    }
}
