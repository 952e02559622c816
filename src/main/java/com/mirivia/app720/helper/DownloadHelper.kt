package com.mirivia.app720.helper

import android.content.Context
import app.download.DownloadStorage
import app.download.queryDownloadsByNameAndUrl
import com.mirivia.theswanhotelcollection.R
import com.github.kittinunf.fuel.Fuel
import d.a.a.MaterialDialog
import java.io.File

object DownloadHelper {

    /**
     * Downloads [url] into the type directory as [name] and marks the matching download record as downloaded.
     */
    fun downloadFile(context: Context, moduleId: Int, typeId: String, name : String, url: String, onSuccess: () -> Unit, onFailure: () -> Unit) {
        // Without a type directory the call returns and neither callback runs.
        val parentDir = DownloadStorage.getTypeDir(context, moduleId, typeId) ?: return
        val outputFile = File(parentDir, name)

        // A stale file is deleted first; if deletion fails, nothing is downloaded and no callback
        // runs.
        if (!outputFile.exists() || outputFile.delete()) {
            val dialog = MaterialDialog.Builder(context).apply { 
                d(R.string.pleas_wait)
                z(true, 100)
                b(false)
            }.B()

            Fuel.download(url).fileDestination { _, _ ->
                outputFile
            }.response { _, _, result ->
                dialog.dismiss()
                // The progress dialog is already closed when either callback runs.
                when (result) {
                    is com.github.kittinunf.result.Result.Failure -> {
                        onFailure()
                    }
                    is com.github.kittinunf.result.Result.Success ->  {
                        RealmHelper.executeInRealm { dao ->
                            dao.realm.A0 { realmTransaction ->
                                val download = realmTransaction.queryDownloadsByNameAndUrl(moduleId, typeId, name, url).x()
                                // The record is updated only if it exists and the file was
                                // written; onSuccess runs either way.
                                if (download != null && outputFile.exists()) {
                                    download.filePath = outputFile.absolutePath
                                    download.isDownloaded = true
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
