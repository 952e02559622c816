/*
 * Manages downloaded files on external app storage and the Realm Download records that track them.
 * updateDownload reconciles a record with fresh metadata and deletes local files that are out of
 * date. downloadAll then queries pending records and runs one DownloadTask per record on the given
 * executor. Each task fetches its file into the folder getTypeDir picks for its kind and marks the
 * record downloaded. getTypeDir, fetchDownload and saveGameProgressBitmap check each target with
 * isInside against the pictures and downloads roots before writing, while the remaining getters
 * build paths under those roots without checking or creating them.
 */
package app.download

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment.DIRECTORY_DOWNLOADS
import android.os.Environment.DIRECTORY_PICTURES
import app.content.model.Download
import io.realm.Realm
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import timber.log.Timber

object DownloadHelper {
    /**
     * Subfolder names joined under the pictures or downloads root; getTypeDir and the getters
     * below build the same paths from them, so renaming one moves files whose absolute paths
     * records may already store.
     */
    private const val SHEETS_DIR = "sheets"
    private const val CATEGORIES_DIR = "categories"
    private const val APP_DIR = "app"
    private const val MESSAGES_DIR = "messages"
    private const val ADS_DIR = "ads"
    /**
     * Streams url into file and returns the file's absolute path, or null when the response is not
     * 200, the body stream is null or an IOException is thrown; the file is opened for writing,
     * and so truncated, only after a 200 answer.
     */
    private fun downloadFile(file: File, url: String): String? {
        var urlConnection: HttpURLConnection? = null
        return try {
            urlConnection = URL(url).openConnection() as HttpURLConnection
            // Connection setup gives up after 5000 ms and throws, which the IOException catch
            // turns into null.
            urlConnection.connectTimeout = 5000
            urlConnection.connect()
            if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
                // A null body stream skips the write, and the let then yields null.
                urlConnection.inputStream?.let { apiInput ->
                    file.outputStream().use { fileOut ->
                        val buffer = ByteArray(4096)
                        var bytesRead = apiInput.read(buffer)
                        while (bytesRead != -1) {
                            fileOut.write(buffer, 0, bytesRead)
                            bytesRead = apiInput.read(buffer)
                        }
                        fileOut.flush()
                    }
                    file.absolutePath
                }
            } else null
        } catch (e: IOException) {
            null
        } finally {
            // Runs on every exit, including the null returns, so the connection is released each
            // time.
            urlConnection?.disconnect()
        }
    }

    /**
     * Fonction de mise à jour d'un fichier téléchargé.
     * @param typeId : id du type du download dans le cas d'un image de page d'onglet ou l'id du sheet o&ugrave; trouver le fichier
     * @param name : nom du fichier
     * @param url : url du fichier
     * @param isRequired : le document à besoin d'&ecirc;tre t&eacute;l&eacute;charg&eacute;
     * @param isOnDemand : le document sera t&eacute;l&eacute;charg&eacute; comme tel
     * @param cacheTime : date de mise en cache
     */
    fun updateDownload(
        realm: Realm,
        kind: Int,
        typeId: String,
        name: String,
        url: String,
        isRequired: Boolean,
        isOnDemand: Boolean,
        cacheTime: Long
    ) {
        // App images and logos are looked up by kind and typeId alone, so one record per kind and
        // typeId is reused and its name and url are replaced; every other kind also passes name
        // and url to the lookup.
        val download =
            if (kind == Download.ImageRequestKind.appImage() || kind == Download.ImageRequestKind.appLogo()) {
                realm.queryDownloads(kind, typeId).findFirst()
            } else {
                realm.queryDownloads(kind, typeId, name, url).findFirst()
            }
        // A found record always gets the new cacheTime, whichever branch follows.
        if (download != null) {
            download.requestTimeInSeconds = cacheTime
            //Le nom d'origine est différent du nom de la nouvelle requête
            if (download.name != name || download.url != url) {
                // The old file is removed before update so no file from the previous name or url
                // is left on disk.
                if (download.getFilePath().isNotBlank()) {
                    val oldFile = File(download.getFilePath())
                    if (oldFile.exists()) {
                        oldFile.deleteRecursively()
                    }
                }
                download.update(kind, typeId, name, url, isRequired, isOnDemand)
            } else if (download.getFilePath().isNotBlank()) {
                //Le document ne doit plus être téléchargé
                if (!download.isRequired()) {
                    // Same name and url with a file on disk: the stored isRequired(), not the
                    // isRequired argument, decides; a record no longer required loses its file and
                    // is rewritten, while a required one keeps its file and fields.
                    val downloadedFile: File? = File(download.getFilePath())
                    if (downloadedFile?.exists() == true) {
                        downloadedFile.deleteRecursively()
                    }
                    download.update(kind, typeId, name, url, isRequired, isOnDemand)
                    //Le document doit être téléchargé et l'ancienne version n'est plus valide
                }
            } else if (download.isRequired()) {
                // No file yet: a record stored as required is rewritten with the new flags, and
                // one stored as not required keeps its old fields.
                download.update(kind, typeId, name, url, isRequired, isOnDemand)
            }
        } else realm.createDownload(kind, typeId, name, url, isOnDemand, isRequired, cacheTime)
    }

    /**
     * Like the other plain getters, builds ads/<id> under the pictures root without the isInside
     * check or the folder creation that getTypeDir applies; getExternalFilesDir may return null
     * when storage is unavailable.
     */
    fun getAdDir(context: Context, id: String): File {
        return File(context.getExternalFilesDir(DIRECTORY_PICTURES), "$ADS_DIR/$id")
    }

    fun getAdsDir(context: Context): File {
        return File(context.getExternalFilesDir(DIRECTORY_PICTURES), ADS_DIR)
    }

    fun getAppDir(context: Context): File {
        return File(context.getExternalFilesDir(DIRECTORY_PICTURES), APP_DIR)
    }

    /**
     * Categories use two roots: gpx files go under the downloads root and images under the
     * pictures root, matching the categoryGpx and categoryImage branches of getTypeDir.
     */
    fun getCategoriesDownloadDir(context: Context): File {
        return File(context.getExternalFilesDir(DIRECTORY_DOWNLOADS), CATEGORIES_DIR)
    }

    fun getCategoriesPicturesDir(context: Context): File {
        return File(context.getExternalFilesDir(DIRECTORY_PICTURES), CATEGORIES_DIR)
    }

    fun getCategoryDownloadDir(context: Context, id: String): File {
        return File(context.getExternalFilesDir(DIRECTORY_DOWNLOADS), "$CATEGORIES_DIR/$id")
    }

    fun getCategoryDir(context: Context, categoryId: String): File {
        return File(
            context.getExternalFilesDir(DIRECTORY_PICTURES),
            "$CATEGORIES_DIR/$categoryId"
        )
    }

    /**
     * Maps a kind to its folder, e.g. sheetPreview with typeId 42 gives
     * <pictures>/sheets/42/previews, then returns it only if it resolves inside the pictures or
     * downloads root and exists or can be created; an unknown kind, a typeId such as ../../x that
     * leads out of the root, or a failed mkdirs gives null.
     */
    fun getTypeDir(context: Context, kind: Int, typeId: String): File? {
        val dir: File? = when {
            kind == Download.ImageRequestKind.sheetPreview() ->
                File(
                    context.getExternalFilesDir(DIRECTORY_PICTURES),
                    "$SHEETS_DIR/$typeId/previews"
                )
            kind == Download.ImageRequestKind.sheetPhoto() -> {
                File(
                    context.getExternalFilesDir(DIRECTORY_PICTURES),
                    "$SHEETS_DIR/$typeId/photos"
                )
            }
            kind == Download.ImageRequestKind.sheetFile() -> {
                File(
                    context.getExternalFilesDir(DIRECTORY_DOWNLOADS),
                    "$SHEETS_DIR/$typeId/files"
                )
            }
            kind == Download.ImageRequestKind.sheetGame() -> {
                File(
                    context.getExternalFilesDir(DIRECTORY_PICTURES),
                    "$SHEETS_DIR/$typeId/games"
                )
            }
            kind == Download.ImageRequestKind.sheetGameHi() -> {
                File(
                    context.getExternalFilesDir(DIRECTORY_PICTURES),
                    "$SHEETS_DIR/$typeId/games_hi"
                )
            }
            kind == Download.ImageRequestKind.sheetActionButtonFile() -> {
                File(
                    context.getExternalFilesDir(DIRECTORY_DOWNLOADS),
                    "$SHEETS_DIR/$typeId/action_button_files"
                )
            }
            // App images and logos ignore typeId; logos go in a logo subfolder of the app image
            // folder.
            kind == Download.ImageRequestKind.appImage() -> {
                File(context.getExternalFilesDir(DIRECTORY_PICTURES), APP_DIR)
            }
            kind == Download.ImageRequestKind.appLogo() -> {
                File(context.getExternalFilesDir(DIRECTORY_PICTURES), "$APP_DIR/logo")
            }
            kind == Download.ImageRequestKind.messageImage() -> {
                File(context.getExternalFilesDir(DIRECTORY_PICTURES), "$MESSAGES_DIR/$typeId")
            }
            kind == Download.ImageRequestKind.adImage() -> {
                File(context.getExternalFilesDir(DIRECTORY_PICTURES), "$ADS_DIR/$typeId")
            }
            kind == Download.ImageRequestKind.adFullscreenImage() -> {
                File(context.getExternalFilesDir(DIRECTORY_PICTURES), "$ADS_DIR/$typeId/fullscreen")
            }
            kind == Download.ImageRequestKind.categoryGpx() -> {
                File(
                    context.getExternalFilesDir(DIRECTORY_DOWNLOADS),
                    "$CATEGORIES_DIR/$typeId/gpx"
                )
            }
            kind == Download.ImageRequestKind.categoryImage() -> {
                File(
                    context.getExternalFilesDir(DIRECTORY_PICTURES),
                    "$CATEGORIES_DIR/$typeId/images"
                )
            }
            else -> null
        }
        // Both roots are accepted because sheet file, action button file and gpx kinds live under
        // the downloads root; a null root fails isInside.
        if (dir != null &&
            (isInside(dir, context.getExternalFilesDir(DIRECTORY_PICTURES)) ||
                    isInside(dir, context.getExternalFilesDir(DIRECTORY_DOWNLOADS)))
        ) {
            if (dir.exists() || dir.mkdirs()) {
                return dir
            }
        }
        return null
    }

    /**
     * True only when file's canonical path lies strictly below base: with base /x/Pictures,
     * /x/Pictures/ads/7 passes, while /x/Pictures itself, /x/PicturesOld and /x/Pictures/../y
     * fail; canonical resolution also follows symlinks, and any IOException counts as outside.
     */
    private fun isInside(file: File, base: File?): Boolean {
        if (base == null) return false
        return try {
            file.canonicalPath.startsWith(base.canonicalPath + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    fun getMessageDir(context: Context, id: String): File {
        return File(context.getExternalFilesDir(DIRECTORY_PICTURES), "$MESSAGES_DIR/$id")
    }

    fun getMessagesDir(context: Context): File {
        return File(context.getExternalFilesDir(DIRECTORY_PICTURES), MESSAGES_DIR)
    }

    fun getSheetFilesDir(context: Context, sheetId: String): File {
        return File(context.getExternalFilesDir(DIRECTORY_DOWNLOADS), "$SHEETS_DIR/$sheetId")
    }

    fun getSheetPicturesDir(context: Context, id: String): File {
        return File(context.getExternalFilesDir(DIRECTORY_PICTURES), "$SHEETS_DIR/$id")
    }

    fun getSheetsDownloadDir(context: Context): File {
        return File(context.getExternalFilesDir(DIRECTORY_DOWNLOADS), SHEETS_DIR)
    }

    fun getSheetsDir(context: Context): File {
        return File(context.getExternalFilesDir(DIRECTORY_PICTURES), SHEETS_DIR)
    }

    /**
     * Downloads url to <type folder>/name and returns the absolute path, or null when getTypeDir
     * gives null, name leads outside the folder, an existing file cannot be deleted or the
     * transfer fails; an existing copy is deleted before the request, so it is gone even if the
     * new transfer fails.
     */
    fun fetchDownload(
        context: Context,
        kind: Int,
        typeId: String,
        name: String,
        url: String
    ): String? {
        val dir = getTypeDir(context, kind, typeId)
        if (dir != null) {
            val file = File(dir, name)
            if (isInside(file, dir) && (!file.exists() || file.delete())) {
                return downloadFile(file, url)
            }
        }
        return null
    }

    /**
     * One download per instance, run on an executor thread; it takes plain values rather than a
     * Realm object because managed Realm objects cannot be passed between threads, and counter is
     * shared by all tasks of one downloadAll call.
     */
    private class DownloadTask(
        private val context: Context,
        private val kind: Int,
        private val typeId: String,
        private val name: String,
        private val url: String,
        private val progress: ((Int, Int) -> Unit)?,
        private val counter: Ref.IntRef,
        private val total: Int
    ) : Runnable {
        override fun run() {
            val downloadedFile = fetchDownload(context, kind, typeId, name, url)
            if (downloadedFile?.isNotBlank() == true) {
                var realm: Realm? = null
                try {
                    // Opens a Realm instance on this worker thread, closed in finally, and marks
                    // the record only if it is still found and the file still exists.
                    realm = Realm.getDefaultInstance()
                    realm.executeTransaction { r ->
                        val download: Download? =
                            r.queryDownloads(kind, typeId, name, url).findFirst()
                        if (download != null) {
                            val file = File(downloadedFile)
                            if (file.exists()) {
                                download.localPath = downloadedFile
                                download.downloaded = true
                            }
                        }
                    }
                } catch (e: Exception) {
                } finally {
                    realm?.close()
                }
            }
            // Called once per task, whether or not the download succeeded; the post-increment
            // passes the count before this task, so with total 5 and tasks running one after
            // another the calls report 0 through 4.
            progress?.invoke(counter.element++, total)
        }
    }

    /**
     * Downloads every record that is not yet downloaded and not on demand, limited to required
     * ones when required is true, with one task per record on threadExecutor, and blocks until all
     * of them finish; the executor is shut down afterwards and accepts no further tasks.
     */
    fun downloadAll(
        context: Context,
        threadExecutor: ExecutorService,
        required: Boolean,
        progress: ((Int, Int) -> Unit)? = null
    ) {
        var realm: Realm? = null
        try {
            // Opened on the calling thread only to read the pending records; each task opens its
            // own instance.
            realm = Realm.getDefaultInstance()
            val downloads =
                when {
                    required -> realm.queryNotDownloadedAndRequiredAndNotOnDemand()
                    else -> realm.queryNotDownloadedAndNotOnDemand()
                }.findAll()
            val count = downloads.size
            Timber.tag("DownloadHelper").d("Nombre de download à download: $count")
            if (count > 0) {
                val counter = Ref.IntRef().apply {
                    element = 0
                }
                for (download in downloads) {
                    // On s'arrête au premier download invalide
                    if (!download.isValid()) break
                    // Fields are copied out here because the record belongs to this thread's
                    // Realm; total is the full count the query found.
                    threadExecutor.execute(
                        DownloadTask(
                            context,
                            download.type,
                            download.typeId,
                            download.name,
                            download.url,
                            progress,
                            counter,
                            count
                        )
                    )
                }
                // Shutting down lets awaitTermination return once the queued tasks finish;
                // Long.MAX_VALUE nanoseconds is about 292 years, in effect no time limit.
                threadExecutor.shutdown()
                try {
                    threadExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            realm?.close()
        }
    }

    /**
     * Writes bitmap as a JPEG at quality 100 to sheets/<typeId>/games/progress under the pictures
     * root, the same folder getTypeDir gives for sheetGame, and returns its absolute path, or an
     * empty string on any failure.
     */
    fun saveGameProgressBitmap(context: Context, bitmap: Bitmap?, typeId: String): String {
        val dir = File(context.getExternalFilesDir(DIRECTORY_PICTURES), "$SHEETS_DIR/$typeId/games")
        if (!isInside(dir, context.getExternalFilesDir(DIRECTORY_PICTURES))) {
            return ""
        }
        if (!dir.exists()) {
            dir.mkdirs()
        }
        // Checked again because mkdirs may fail without throwing.
        if (!dir.exists()) {
            return ""
        }
        val file = File(dir, "progress")
        try {
            // The old progress file is deleted before the null check, so a null bitmap clears
            // saved progress and returns an empty string.
            if (file.exists()) {
                file.delete()
            }
        } catch (e: Exception) {
        }
        var save = false
        if (bitmap != null) {
            var stream: FileOutputStream? = null
            try {
                stream = FileOutputStream(file)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                stream.flush()
                save = true
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                stream?.close()
            }
        }
        return if (save) file.absolutePath else ""
    }
}
