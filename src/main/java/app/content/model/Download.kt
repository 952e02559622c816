/*
 * Realm record tracking one file to keep on the device. type holds an ImageRequestKind number and
 * typeId the owner's id, while downloaded and localPath describe the saved copy. update() rewrites
 * the source in place and resets the saved state, so the file has to be fetched again afterwards.
 * The getters only rename existing fields.
 */
package app.content.model

import io.realm.RealmObject

/**
 * A file the app keeps on the device: what it belongs to (kind and id), where it comes from, when
 * it was last asked for, and where it was saved once downloaded.
 */
open class Download(
    // One of the ImageRequestKind values
    var type: Int = 0,
    var typeId: String = "",
    var name: String = "",
    var url: String = "",
    var onDemand: Boolean = false,
    var required: Boolean = false,
    var requestTimeInSeconds: Long = 0,
    var downloaded: Boolean = false,
    var localPath: String = ""
) : RealmObject() {
    // The names the screens read the saved path and the required flag under
    val path: String get() = localPath
    /**
     * Empty in a new record and again after update(), so callers must check downloaded or an empty
     * path before opening it.
     */
    fun getFilePath() = localPath
    fun isRequired() = required


    /**
     * Points the record at a new file: the old one is no longer valid, so it must be downloaded
     * again.
     */
    fun update(kind: Int, typeId: String, name: String, url: String, required: Boolean, onDemand: Boolean) {
        this.type = kind
        this.typeId = typeId
        this.name = name
        this.url = url
        this.required = required
        this.onDemand = onDemand
        this.downloaded = false
        this.localPath = ""
    }

    /**
     * The kinds of file, each with its own folder (DownloadHelper.getTypeDir).
     */
    object ImageRequestKind {
        /**
         * Each kind returns a fixed, distinct number from 1 to 13, and that number is what
         * Download.type stores. Changing one would misfile records already saved.
         */
        fun appImage() = 1
        fun appLogo() = 2
        fun sheetPreview() = 3
        fun sheetPhoto() = 4
        fun sheetFile() = 5
        fun sheetGame() = 6
        fun sheetGameHi() = 7
        fun sheetActionButtonFile() = 8
        fun messageImage() = 9
        fun adImage() = 10
        fun adFullscreenImage() = 11
        fun categoryGpx() = 12
        fun categoryImage() = 13
    }
}
