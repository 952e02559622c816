/*
 * Shows advertisement images, either as a full-screen dialog for one active ad or as pages of a
 * banner carousel. Both paths look up a completed download record in Realm. They load the local
 * file with Picasso when the record and its file both exist, and fall back to the remote URL
 * otherwise. A tap on an ad in either form leads to OnClickManager.openMediaById with the ad's id,
 * and in the dialog the dialog is dismissed first.
 */
package com.mirivia.app720.helper

import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.OnClickManager
import com.mirivia.app720.app.carousel.CarouselPagerAdapter
import com.mirivia.app720.util.ViewPagerCustomDuration
import com.mirivia.theswanhotelcollection.R
import com.squareup.picasso.Picasso
import app.content.model.Ad
import app.content.model.Download
import app.content.model.StatRecord
import app.download.queryDownloadDownloaded
import java.io.File

object PubImageHelper {
    // Callers reach this object as PubImageHelper.instance
    val instance: PubImageHelper get() = this

    /**
     * Display image dialog
     */
    fun showPubImageDialog(activity: AppActivity, adId: Long) {
        // Only an ad that matches the id and is active is shown. If none is found, the method
        // returns without showing anything or saving a stat.
        val query =
            activity.dao.realm.where(
                Ad::class.java
            ).equalTo("id", adId).equalTo("active", true)
        val ad: Ad? = query.findFirst()
        if (ad != null) {
            // The stat is saved before the image loads or the dialog appears.
            activity.dao.statDao.saveStat(StatRecord.typeAd, ad.id)
            // The view is inflated with no parent, because setContentView attaches it to the
            // dialog.
            val view =
                LayoutInflater.from(activity).inflate(R.layout.fragment_image_pub, null)
            val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            val imageView = view.findViewById<ImageView>(R.id.imageView_image)
            val imageViewBack = view.findViewById<ImageView>(R.id.clear)
            imageViewBack.setImageDrawable(ContextCompat.getDrawable(activity,
                R.drawable.app360_uiclosefullscreen
            ))
            // The close button cancels the dialog, while a tap on the image dismisses it.
            imageViewBack.setOnClickListener(
                CloseDialogClickListener(
                    dialog
                )
            )
            // Image and image-popup ads use the adImage download kind with imageFileName and
            // imageUrl. Every other type uses the full-screen kind with videoFileName and
            // videoUrl, and is still loaded into the ImageView as a picture.
            if (ad.type == Ad.typeImage || ad.type == Ad.typeImagePopup) {
                val download: Download? =
                    activity.dao.realm.queryDownloadDownloaded(
                        Download.ImageRequestKind.adImage(),
                        ad.id.toString(),
                        ad.imageFileName
                    ).findFirst()
                // A download record whose file no longer exists falls back to the URL, just as a
                // missing record does.
                if (download != null) {
                    val file = File(download.path)
                    if (file.exists()) {
                        // centerInside with fit scales the whole image down or up to fit the view,
                        // without cropping.
                        Picasso.get().load(file).centerInside().fit().into(imageView)
                    } else {
                        Picasso.get().load(ad.imageUrl)
                            .centerInside().fit().into(imageView)
                    }
                } else {
                    Picasso.get().load(ad.imageUrl)
                        .centerInside().fit().into(imageView)
                }
            } else {
                val download: Download? =
                    activity.dao.realm.queryDownloadDownloaded(
                        Download.ImageRequestKind.adFullscreenImage(),
                        ad.id.toString(),
                        ad.videoFileName
                    ).findFirst()
                if (download != null) {
                    val file = File(download.path)
                    if (file.exists()) {
                        Picasso.get().load(file).centerInside().fit().into(imageView)
                    } else {
                        Picasso.get().load(ad.videoUrl)
                            .centerInside().fit().into(imageView)
                    }
                } else {
                    Picasso.get().load(ad.videoUrl)
                        .centerInside().fit().into(imageView)
                }
            }
            imageView.setOnClickListener(
                OpenAdClickListener(
                    dialog,
                    activity,
                    adId
                )
            )
            dialog.setContentView(view)
            dialog.show()
        }
    }

    /**
     * Create ads adapter
     */
    fun createBannerAdAdapter(
        activity: AppActivity,
        viewPagerAds: ViewPagerCustomDuration
    ): CarouselPagerAdapter<Ad> {
        // The lambda binds each page's view to its Ad. The remaining arguments are passed to
        // CarouselPagerAdapter as they are.
        return CarouselPagerAdapter(
            activity,
            { view, content, position ->
                if (content.imageUrl.isNotEmpty()) {
                    val download: Download? =
                        activity.dao.realm.queryDownloadDownloaded(
                            Download.ImageRequestKind.adImage(),
                            content.id.toString(),
                            content.imageFileName
                        ).findFirst()
                    if (download != null) {
                        val file = File(download.path)
                        if (file.exists()) {
                            // Banner pages use centerCrop, which fills the view and cuts off the
                            // overflow, unlike the dialog's centerInside.
                            Picasso.get().load(file).centerCrop().fit().into(view as ImageView)
                        } else {
                            Picasso.get().load(content.imageUrl)
                                .centerCrop().fit().into(view as ImageView)
                        }
                    } else {
                        Picasso.get().load(content.imageUrl)
                            .centerCrop().fit().into(view as ImageView)
                    }
                    // The id is copied into a local, so the listener holds that value instead of
                    // reading the Ad object when clicked.
                    val id = content.id
                    view.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            OnClickManager.openMediaById(activity, id)
                        }
                    })
                } else {
                    view.setOnClickListener(null)
                }
            },
            R.layout.viewholder_banner_ad,
            3.0,
            2.0,
            2000,
            true,
            3000L,
            4000L,
            viewPagerAds
        )
    }

    private class CloseDialogClickListener(private val dialog: Dialog) :
        View.OnClickListener {
        override fun onClick(v: View) {
            // cancel runs any cancel listener on the dialog before dismissing it.
            dialog.cancel()
        }
    }

    private class OpenAdClickListener(
        private val dialog: Dialog,
        private val activity: AppActivity,
        private val id: Long
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            // The dialog closes before the media opens, so it does not stay on top of the new
            // screen.
            dialog.dismiss()
            OnClickManager.openMediaById(activity, id)
        }
    }
}
