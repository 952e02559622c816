/*
 * Callback for link position changes and for app update results, each tagged with a position.
 */
package com.mirivia.app720.app

import com.mirivia.app720.DownloadResult

interface ResultCallback {
    fun onLinkChanged(position: Long)
    fun onAppUpdateStateChanged(result: DownloadResult, position: Long)
}
