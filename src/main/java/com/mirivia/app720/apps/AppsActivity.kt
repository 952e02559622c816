/*
 * Activity that cannot be created, reacts to finished app downloads, and shows dialogs for missing
 * network and for leaving the app. A successful download is checked against the stored app
 * preference before the link activity opens. A back press exits only after the user confirms.
 */
package com.mirivia.app720.apps

import android.os.Bundle
import com.mirivia.app720.DownloadResult
import com.mirivia.app720.base.LocationBaseActivity
import com.mirivia.theswanhotelcollection.R
import app.download.queryAppPreference
import com.afollestad.materialdialogs.MaterialDialog

class AppsActivity : LocationBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Creation always throws, before super.onCreate runs.
        throw IllegalStateException("AppsActivity ne devrait pas être accessible au marque blanche !")
    }

    override fun onAppUpdateStateChanged(appUpdateState: DownloadResult, appId: Long) {
        if (appUpdateState == DownloadResult.SUCCESS_DOWNLOAD) {
            // Refresh so the preference written by the download is visible to the query below.
            dao.database.refresh()
            // A missing preference, or one whose timestamp is not above 0, throws; only a
            // timestamped preference leads to openLinkActivity().
            val app = dao.realm.queryAppPreference(appId).findFirst()
            (
                app?.takeIf { it.timestamp > 0 }
                    ?: throw IllegalStateException(
                        "l'app téléchargé ne correspond pas à l'appId retourné"
                    )
                ).also { openLinkActivity() }
        }
    }

    /**
     * Ignores the app id and update time and shows a non-cancelable dialog with the no-network
     * title and content.
     */
    override fun onUpdate(appId: Long, updateTime: Long) {
        MaterialDialog.Builder(this).apply {
            title(getString(R.string.no_wifi_no_mobile_title))
            content(
                getString(R.string.no_wifi_no_mobile_content)
            )
            positiveText(android.R.string.ok)
            cancelable(false)
        }.show()
    }

    override fun onBackPressed() {
        MaterialDialog.Builder(this).apply {
            title(
                resources.getString(
                    R.string.dialog_quit_app_title
                )
            )
            content(
                resources.getString(
                    R.string.dialog_quit_app_content
                )
            )
            positiveText(resources.getString(android.R.string.yes))
            // Only the positive button performs the normal back action; cancelling, or tapping
            // outside the dialog, keeps the activity open.
            onPositive {
                    _, _ ->
                super.onBackPressed()
            }
            negativeText(android.R.string.cancel)
            cancelable(true)
        }.show()
    }
}
