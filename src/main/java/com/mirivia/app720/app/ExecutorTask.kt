/*
 * Runs DownloadHelper.downloadAll off the main thread, passing it this task's thread pool and
 * false; the String parameters are ignored and the result is always 0.
 */
package com.mirivia.app720.app

import android.content.Context
import android.os.AsyncTask
import app.download.DownloadHelper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ExecutorTask(private val context: Context) : AsyncTask<String, Int, Int>() {

    /**
     * One thread per available processor, for example 8 threads on an 8-core device.
     */
    var executor: ExecutorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors())
        private set

    override fun doInBackground(vararg params: String?): Int {
        DownloadHelper.downloadAll(context, executor, false)
        return 0
    }

}
