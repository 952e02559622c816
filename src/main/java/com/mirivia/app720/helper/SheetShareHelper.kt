/*
 * Shares a content sheet through ShareIntentBuilder. It gathers the sheet's locally downloaded
 * photos and documents as FileProvider URIs and sends them with the sheet's subtitle and
 * plain-text body. downloadTechnicalSheet handles sheets that have a techSheet and exactly one
 * website: it first downloads a PDF into the cache behind a progress dialog, then reads the sheet
 * again and shares it with that PDF attached. Any other sheet is shared straight away.
 * bindShareButton shows or hides a button and sends its clicks down this download-then-share path.
 */
package com.mirivia.app720.helper

import android.net.Uri
import android.view.View
import androidx.core.content.FileProvider
import androidx.core.text.HtmlCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.util.ShareIntentBuilder
import com.mirivia.app720.util2.toast
import com.mirivia.theswanhotelcollection.R
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.content.model.ContentItem
import app.content.model.Download
import app.download.queryDownloadDownloaded
import java.io.File

object SheetShareHelper {

    fun shareSheet(
        activity: AppActivity,
        sheet: ContentItem,
        extraPdfUri: Uri?
    ) {
        val imageUris = ArrayList<Uri>()
        val pdfUris = ArrayList<Uri>()
        // Gallery sheets look up photo downloads of the photo kind and other sheets use the
        // preview kind. Attached files always use the sheetFile kind.
        val kind = if (sheet.type == ContentItem.TYPE_GALLERY) {
            Download.ImageRequestKind.sheetPhoto()
        } else {
            Download.ImageRequestKind.sheetPreview()
        }
        // Only the first 12 photos are looked at. A photo with no downloaded record is skipped
        // silently, so fewer images than photos may be shared.
        for (photo in sheet.photos.take(12)) {
            val photoFile = activity.dao.realm.queryDownloadDownloaded(kind, sheet.id, photo.fileName).findFirst() as Download?
            if (photoFile != null) {
                // The authority must match the provider declared in the manifest, and
                // getUriForFile throws for files outside its configured paths.
                imageUris.add(FileProvider.getUriForFile(activity, "com.mirivia.theswanhotelcollection.fileprovider", File(photoFile.localPath)))
            }
        }
        for (file in sheet.files) {
            val docFile = activity.dao.realm.queryDownloadDownloaded(Download.ImageRequestKind.sheetFile(), sheet.id, file.name).findFirst() as Download?
            if (docFile != null) {
                pdfUris.add(FileProvider.getUriForFile(activity, "com.mirivia.theswanhotelcollection.fileprovider", File(docFile.localPath)))
            }
        }
        // The downloaded technical PDF, if any, goes after the sheet's own files.
        extraPdfUri?.let { pdfUris.add(it) }
        // Any exception thrown while building or launching the share is swallowed, so the user
        // sees nothing.
        try {
            ShareIntentBuilder(activity).apply {
                setChooserTitle(activity.getString(R.string.share_with))
                setSubject(sheet.subtitle)
                // The body is HTML, and it is flattened to plain text for the text field.
                setText(HtmlCompat.fromHtml(sheet.body, HtmlCompat.FROM_HTML_MODE_LEGACY).toString())
                addImages(imageUris)
                addPdfs(pdfUris)
            }.share()
        } catch (ignored: Exception) {
        }
    }

    fun downloadTechnicalSheet(
        activity: AppActivity,
        sheetId: String,
        sessionId: String?
    ) {
        val sheet = activity.dao.sheetRepository.querySheetById(sheetId).findFirst()
        if (sheet != null) {
            // The PDF download runs only when there is exactly one website. With zero websites or
            // several, the sheet is shared without the technical PDF.
            if (sheet.techSheet != null && sheet.websites.size == 1) {
                val website = sheet.websites[0]!!
                val hud = MaterialDialog.Builder(activity)
                hud.content(R.string.pleas_wait)
                hud.progress(true, 100)
                hud.cancelable(
                    true
                )
                val dialog = hud.show()
                val file = File.createTempFile("ficheTechnique_" + sheet.subtitle + "_", ".pdf", activity.cacheDir)
                // When sessionId is non-null, it is appended to the website URL as a client_data
                // query parameter after a "?".
                Fuel.download(website.url + if (sessionId != null) "?client_data=$sessionId" else "")
                    .fileDestination { _, _ -> file }
                    .response { _, _, result ->
                        dialog?.dismiss()
                        if (result is Result.Success) {
                            // The sheet is queried again inside the callback instead of reusing
                            // the instance read before the download started. If it is gone by
                            // then, nothing is shared.
                            val shareSheet = activity.dao.sheetRepository.querySheetById(sheetId).findFirst()
                            if (shareSheet != null) {
                                val newFilePath = file.path
                                val newFileUri = FileProvider.getUriForFile(activity, "com.mirivia.theswanhotelcollection.fileprovider", File(newFilePath))
                                shareSheet(activity, shareSheet, newFileUri)
                            }
                        } else if (result is Result.Failure) {
                            activity.toast("Le téléchargement de la fiche technique a échoué")
                        }
                    }
            } else {
                shareSheet(activity, sheet, null)
            }
        }
    }

    fun bindShareButton(
        floatingActionButtonShare: FloatingActionButton,
        activity: AppActivity,
        visible: Boolean,
        sheetId: String,
        sessionId: String?
    ) {
        if (visible) {
            floatingActionButtonShare.visibility = View.VISIBLE
            floatingActionButtonShare.setOnClickListener {
                // The bounce animation and the download start together on each click. Repeated
                // taps start repeated downloads.
                YoYo.with(Techniques.BounceIn).duration(300).playOn(floatingActionButtonShare)
                downloadTechnicalSheet(activity, sheetId, sessionId)
            }
        } else {
            floatingActionButtonShare.visibility = View.GONE
        }
    }
}
