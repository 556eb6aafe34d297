package com.valrovia.tv.ui

import android.app.Activity
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Three shared worker threads for all activities. Further work waits in the queue.
 */
private val backgroundPool: ExecutorService = Executors.newFixedThreadPool(3)

/** Run blocking work off the UI thread and deliver the Result back on it. */
fun <T> Activity.runAsync(work: () -> T, onResult: (Result<T>) -> Unit) {
    backgroundPool.execute {
        val result = runCatching(work)
        // The result is dropped if the activity is finishing or destroyed, so onResult does not
        // run then.
        runOnUiThread { if (!isFinishing && !isDestroyed) onResult(result) }
    }
}
