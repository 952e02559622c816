package com.mirivia.app720.apps

import android.os.Bundle
import com.mirivia.app720.DownloadResult
import com.mirivia.app720.base.LocationBaseActivity
import com.mirivia.theswanhotelcollection.R
import d.a.a.f_2
import data.local.db.query.AppQuery

class AppsActivity : LocationBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Always throws, so this screen can never be opened.
        throw IllegalStateException("AppsActivity ne devrait pas être accessible au marque blanche !")
    }

    override fun onUpdateStateChanged(appUpdateState: DownloadResult, appId: Long) {
        // Only a successful download is handled. The database is refreshed first so the new app is
        // visible. A missing app or timestamp of 0 or less throws instead of opening the link.
        if (appUpdateState == DownloadResult.SUCCESS_DOWNLOAD) {
            dao.database.refresh()
            val app = AppQuery.byId(dao.database, appId).first()
            (
                app?.takeIf { it.timestamp > 0 }
                    ?: throw IllegalStateException(
                        "l'app téléchargé ne correspond pas à l'appId retourné"
                    )
                ).also { openLinkActivity() }
        }
    }

    /**
     * Ignores both ids and shows a non-cancelable dialog with the no-network title and content.
     */
    override fun onUpdate(localAppId: Long, appId: Long) {
        f_2.e_2(this).apply {
            D(getString(R.string.no_wifi_no_mobile_title))
            f(
                getString(R.string.no_wifi_no_mobile_content)
            )
            x(android.R.string.ok)
            b(false)
        }.B()
    }

    /**
     * Back only leaves after the user confirms with yes. The dialog itself can be cancelled.
     */
    override fun onBackPressed() {
        f_2.e_2(this).apply {
            D(
                resources.getString(
                    R.string.dialog_quit_app_content
                )
            )
            f(
                resources.getString(
                    R.string.dialog_quit_app_title
                )
            )
            y(resources.getString(android.R.string.yes))
            w {
                    _, _ ->
                super.onBackPressed()
            }
            q(android.R.string.cancel)
            b(true)
        }.B()
    }
}
