/*
 * Single-method callback contract that receives a DownloadResult for an app update.
 */
package com.mirivia.app720.apps

import com.mirivia.app720.DownloadResult

interface AppUpdateListener {
    fun onAppUpdateState(appUpdateState: DownloadResult)
}
