/*
 * Binds one message row in a RecyclerView. The constructor looks up the title, date, body, image
 * and action-button views once, sets a fixed image height on tablet resources and styles the
 * button with the activity's theme color. bind(message) fills each view from the message and hides
 * the body, image or button when its source field is blank or unset. Click handlers pass the zoom
 * link or the message id to OnClickManager. Holders are recycled, so every branch sets visibility
 * explicitly rather than relying on an earlier bind.
 */
package com.mirivia.app720.app.features.messages

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.download.queryDownloadDownloaded
import app.content.model.Download
import app.content.model.Message
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.OnClickManager
import com.mirivia.app720.helper.ImageLoaderHelper
import com.mirivia.app720.helper.UiStyleHelper
import com.mirivia.app720.util2.convertDpToPixel
import com.mirivia.app720.util2.fixHtmlTags
import com.mirivia.app720.util2.setTextOrGone
import com.mirivia.theswanhotelcollection.R
import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter
import org.sufficientlysecure.htmltextview.HtmlTextView

class MessageViewHolder(v: View, val activity: AppActivity, val fragment: Fragment) : RecyclerView.ViewHolder(v) {
    private val titleView: TextView = itemView.findViewById(ViewIds.textViewMessageTitle)
    private val dateView: TextView = itemView.findViewById(ViewIds.textViewMessageDateCreated)
    private val bodyView: HtmlTextView = itemView.findViewById(ViewIds.textViewMessageBody)
    val imageView: ImageView = itemView.findViewById(ViewIds.simpleDraweeViewMessage)
    private val actionButton: Button = itemView.findViewById(ViewIds.buttonMessageAction)

    init {
        // On tablet resources the image height becomes 520dp converted to pixels. The layout
        // params are cast to ConstraintLayout's, so the image's parent in the item layout must be
        // a ConstraintLayout.
        if (activity.resources.getBoolean(R.bool.isTablet)) {
            val layoutParams = imageView.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.height = activity.convertDpToPixel(520.0f)
            imageView.layoutParams = layoutParams
        }
        // The radius of 5dp is converted to pixels and passed to createCornerRadii with both flags
        // true; 1dp in pixels is passed as the last argument.
        val radiusPx = activity.convertDpToPixel(5.0f).toFloat()
        UiStyleHelper.applyBackground(actionButton, activity.themeColor, false, UiStyleHelper.createCornerRadii(true, true, radiusPx), activity.convertDpToPixel(1.0f))
    }

    fun bind(message: Message) {
        // The id is captured here, so the button's click lambda uses this bound value.
        val id = message.id

        titleView.setTextOrGone(message.title)

        val date = activity.longDateFormat.format(message.created)
        // Only the first character of the formatted date is title-cased, so "monday, …" becomes
        // "Monday, …".
        dateView.setTextOrGone(date.replaceFirstChar { it.titlecase() })

        val body = message.body
        // A whitespace-only body counts as blank. It clears the text and hides the view, so a
        // recycled row does not keep the previous message's body.
        if (body.isNotBlank()) {
            // The body goes through fixHtmlTags before rendering. HtmlHttpImageGetter lets <img>
            // tags in the HTML load into this same text view.
            bodyView.setHtml(body.fixHtmlTags(), HtmlHttpImageGetter(bodyView))
            bodyView.setLineSpacing(0f, 1.2f)
            bodyView.setVisibility(View.VISIBLE)
        } else {
            bodyView.setText("")
            bodyView.setVisibility(View.GONE)
        }

        if (message.imageUrl.isNotEmpty()) {
            // A downloaded-image record is looked up by image kind, message id and image name.
            // findFirst yields null when there is none, and the loader receives both the record
            // and the URL.
            val download = activity.dao.realm.queryDownloadDownloaded(Download.ImageRequestKind.messageImage(), message.id, message.imageName).findFirst()
            ImageLoaderHelper.instance.loadImage(download, message.imageUrl, imageView)
            imageView.setVisibility(View.VISIBLE)
            val link = message.zoomImageUrl
            // With no zoom link, the listener is cleared so a recycled row cannot open an earlier
            // message's image.
            if (link.isNotEmpty()) {
                imageView.setOnClickListener {
                    OnClickManager.instance.showMessageImage(activity, link, imageView, fragment)
                }
            } else {
                imageView.setOnClickListener(null)
            }
        } else {
            imageView.setOnClickListener(null)
            imageView.setVisibility(View.GONE)
        }


        // The button appears only for a non-empty action type that differs from
        // Message.defaultActionType. The hidden branch leaves any earlier listener attached, but
        // the view is gone.
        if (message.actionType.isNotEmpty() && message.actionType != Message.defaultActionType) {
            actionButton.setText(message.actionTitle)
            actionButton.setOnClickListener {
                OnClickManager.openMessageView(activity, id)
            }
            actionButton.setVisibility(View.VISIBLE)
        } else {
            actionButton.setVisibility(View.GONE)
        }
    }
}
