/*
 * Outcome of a sync: full download, incremental update, canceled or failed.
 */
package com.mirivia.app720

enum class DownloadResult {
    SUCCESS_DOWNLOAD,
    SUCCESS_UPDATE,
    CANCELED,
    FAILED
}
