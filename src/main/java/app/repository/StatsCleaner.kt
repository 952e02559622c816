/*
 * Declares removal of an app's stats dated before a given date, with optional callbacks that
 * default to null.
 */
package app.repository

import java.util.Date

interface StatsCleaner {
    fun deleteStatsBeforeDate(
        appId: Long,
        date: Date,
        onSuccess: (() -> Unit)? = null,
        onError: ((Throwable) -> Unit)? = null
    )
}
