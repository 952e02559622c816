/*
 * Puts images into views, preferring a file already downloaded and tracked in Realm and falling
 * back to the remote URL. Each path handles two kinds of view: Fresco's SimpleDraweeView is given
 * a URI, and a plain ImageView gets a Picasso load that is center-cropped and fitted. Any other
 * View is left unchanged. loadHotelImage picks the large or preview kind for a sheet image, and
 * when the image is missing it falls back to the business logo through loadAppPreferenceImage.
 */
package com.mirivia.app720.helper

import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.facebook.drawee.view.SimpleDraweeView
import app.content.model.BusinessProfile
import app.content.model.Download
import app.content.model.SheetImage
import app.download.queryDownloadDownloaded
import com.squareup.picasso.Picasso
import io.realm.Realm
import java.io.File

object ImageLoaderHelper {
    // Callers reach this object as ImageLoaderHelper.instance
    val instance: ImageLoaderHelper get() = this

    private fun loadAppPreferenceImage(realm: Realm, appPreferences: BusinessProfile, view: View) {
        // The downloaded logo is looked up by the appLogo kind, the profile's localId as text, and
        // logoName.
        val apDownload = realm.queryDownloadDownloaded(Download.ImageRequestKind.appLogo(), appPreferences.localId.toString(), appPreferences.logoName).findFirst()
        if(apDownload != null) {
            if(view is SimpleDraweeView) {
                // A file-scheme URI built from the local path makes Fresco read the image from
                // disk.
                view.setImageURI(Uri.Builder().scheme("file").path(apDownload?.localPath).build())
            } else if(view is ImageView) {
                Picasso.get().load(File(apDownload?.localPath)).centerCrop().fit().into(view)
            }
        } else if (!appPreferences.logoURI.isEmpty()) {
            if (view is SimpleDraweeView) {
                view.setImageURI(Uri.parse(appPreferences.logoURI))
            } else if (view is ImageView) {
                Picasso.get().load(appPreferences.logoURI).centerCrop().fit().into(view)
            }
        }
    }

    fun loadImage(download: Download?, uri: String, view: View) {
        // A download with an empty localPath counts as missing, and the remote uri is used
        // instead.
        if(download != null && !download.localPath.isEmpty()) {
            // SimpleDraweeView is a subclass of ImageView, so it must be tested first; swapping
            // the branches would send Fresco views through Picasso.
            if (view is SimpleDraweeView) {
                view.setImageURI(Uri.Builder().scheme("file").path(download?.localPath).build())
            } else if (view is ImageView) {
                Picasso.get().load(File(download?.localPath)).centerCrop().fit().into(view)
            }
        } else {
            if(view is SimpleDraweeView) {
                view.setImageURI(Uri.parse(uri))
            } else if(view is ImageView) {
                Picasso.get().load(uri).centerCrop().fit().into(view)
            }
        }
    }

    fun loadHotelImage(realm: Realm, appPreferences: BusinessProfile, image: SheetImage?, view: View, large: Boolean = true) {
        // A blank largeUrl makes the whole sheet image count as absent, even in preview mode,
        // where thumbnailUrl would otherwise be used.
        if(image != null && !image.largeUrl.isBlank()) {
            // large selects the sheetPhoto kind and otherwise sheetPreview, and the lookup is
            // keyed by sheetId and fileName.
            val download = realm.queryDownloadDownloaded(if(large) Download.ImageRequestKind.sheetPhoto() else Download.ImageRequestKind.sheetPreview(), image.sheetId, image.fileName).findFirst()
            if(download != null && !download.localPath.isEmpty()) {
                if(view is SimpleDraweeView) {
                    view.setImageURI(Uri.Builder().scheme("file").path(download?.localPath).build())
                } else if(view is ImageView) {
                    Picasso.get().load(File(download?.localPath)).centerCrop().fit().into(view)
                }
            } else {
                // The remote fallback follows the same flag: largeUrl for large, thumbnailUrl
                // otherwise.
                val url = if(large) image.largeUrl else image.thumbnailUrl;
                if(view is SimpleDraweeView) {
                    view.setImageURI(Uri.parse(url))
                } else if(view is ImageView) {
                    Picasso.get().load(url).centerCrop().fit().into(view)
                }
            }
        } else {
            loadAppPreferenceImage(realm, appPreferences, view)
        }
    }
}
