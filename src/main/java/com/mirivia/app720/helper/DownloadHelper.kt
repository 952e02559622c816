/*
 * Downloads one file for a module and type into the directory supplied by the download storage
 * helper, with a non-cancelable, indeterminate progress dialog shown while it runs. When Fuel
 * reports success, the matching download record is updated in a Realm transaction before onSuccess
 * runs. On failure the dialog is dismissed and onFailure is called.
 */
package com.mirivia.app720.helper

import android.content.Context
import app.download.DownloadHelper as DownloadStorage
import app.download.queryDownloads
import com.mirivia.theswanhotelcollection.R
import com.github.kittinunf.fuel.Fuel
import com.afollestad.materialdialogs.MaterialDialog
import java.io.File

object DownloadHelper {

    /**
     * Downloads [url] into the type directory as [name] and marks the matching download record as downloaded.
     */
    fun downloadFile(context: Context, moduleId: Int, typeId: String, name : String, url: String, onSuccess: () -> Unit, onFailure: () -> Unit) {
        // With no type directory the method returns at once and calls neither callback.
        val parentDir = DownloadStorage.getTypeDir(context, moduleId, typeId) ?: return
        val outputFile = File(parentDir, name)

        // An existing file is deleted first; if that delete fails, nothing is downloaded and no
        // callback runs.
        if (!outputFile.exists() || outputFile.delete()) {
            val dialog = MaterialDialog.Builder(context).apply { 
                content(R.string.pleas_wait)
                progress(true, 100)
                cancelable(false)
            }.show()

            Fuel.download(url).fileDestination { _, _ ->
                outputFile
            }.response { _, _, result ->
                dialog.dismiss()
                when (result) {
                    is com.github.kittinunf.result.Result.Failure -> {
                        onFailure()
                    }
                    is com.github.kittinunf.result.Result.Success ->  {
                        RealmHelper.executeInRealm { dao ->
                            dao.realm.executeTransaction { realmTransaction ->
                                val download = realmTransaction.queryDownloads(moduleId, typeId, name, url).findFirst()
                                // The record changes only if it is found and the file exists, but
                                // onSuccess runs in either case.
                                if (download != null && outputFile.exists()) {
                                    download.localPath = outputFile.absolutePath
                                    download.downloaded = true
                                }
                            }
                        }
                        onSuccess()
                    }
                }
            }
        }
    }
}
