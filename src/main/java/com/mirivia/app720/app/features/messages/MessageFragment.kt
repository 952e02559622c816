/*
 * Shows one message and follows its changes live; the message id is kept in the arguments and the
 * saved state. onResume calls loadMessage, which starts an async query and attaches a change
 * listener. onPause removes that listener, so updates arrive only while the screen is resumed.
 * Each report either leaves the screen when the message is invalid, inactive or fails
 * groupsAllowed, or it sets the toolbar title and calls bindMessage. bindMessage fills the title,
 * date, HTML body, image and action button, and hides any that are empty. Tapping the image opens
 * a zoomed copy through MessageImageClickListener.
 */
package com.mirivia.app720.app.features.messages

import app.download.groupsAllowed as isAllowedByGroups
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.OnClickManager
import com.mirivia.app720.helper.ImageLoaderHelper
import com.mirivia.app720.helper.UiStyleHelper
import com.mirivia.app720.util2.convertDpToPixel
import com.mirivia.app720.util2.fixHtmlTags
import com.mirivia.app720.util2.setTextOrGone
import com.mirivia.theswanhotelcollection.R
import com.facebook.drawee.view.SimpleDraweeView
import app.content.model.Download
import app.content.model.Message
import app.download.groupsAllowed
import app.download.queryDownloadDownloaded
import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter
import org.sufficientlysecure.htmltextview.HtmlTextView

class MessageFragment : Fragment() {

    private lateinit var activity: AppActivity
    lateinit var messageId: String
    private var message: Message? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as AppActivity
        // Saved state takes priority over the arguments. Both store the id under ARG_MESSAGE_ID,
        // and a missing id throws here.
        val bundle = savedInstanceState ?: arguments
        messageId = bundle!!.getString(ARG_MESSAGE_ID)!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_message, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tablets get a taller image area: 520dp, converted to pixels.
        if (activity.resources.getBoolean(R.bool.isTablet)) {
            val simpleDraweeViewMessage = view.findViewById<SimpleDraweeView>(ViewIds.simpleDraweeViewMessage)
            val layoutParams = simpleDraweeViewMessage.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.height = activity.convertDpToPixel(520f)
            simpleDraweeViewMessage.layoutParams = layoutParams
        }

        // Button Action
        val themeColor = activity.themeColor
        // Styles the action button with the theme color and a 5dp corner radius. Its text, click
        // handler and visibility are set later in bindMessage.
        val corners = UiStyleHelper.createCornerRadii(
            true,
            true,
            activity.convertDpToPixel(5f).toFloat()
        )
        val actionView = view.findViewById<Button>(ViewIds.buttonMessageAction)
        UiStyleHelper.applyBackground(
            actionView,
            themeColor,
            false,
            corners,
            activity.convertDpToPixel(1f)
        )
    }

    override fun onResume() {
        super.onResume()
        loadMessage()
    }

    override fun onPause() {
        // Paired with the listener added in loadMessage, so a paused fragment does not react to
        // changes.
        message?.removeAllChangeListeners()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(ARG_MESSAGE_ID, messageId)
    }

    /**
     * Each call replaces the previous query. Its listeners are removed first so repeated calls do
     * not stack them. The new result is stored in message so onPause and the next call can detach
     * it.
     */
    fun loadMessage() {
        // Remove existing listener
        message?.removeAllChangeListeners()
        // Query the message and listen to its changes
        // (an async query reports once loaded, then on each change; a synchronous findFirst would
        // never report the current state).
        val message = activity.dao.messageQueries.queryMessageById(messageId).findFirstAsync()
        message.addChangeListener<Message> { message, _ ->
            if (!message.isValid || !message.active || !message.groupsAllowed()) {
                // Nothing to show: leave the screen, as the category and sheet screens do.
                if (activity.isCurrentFragment(this)) activity.supportFragmentManager.popBackStack()
            } else {
                // The toolbar belongs to the activity, so the title is written there rather than
                // into this fragment's view.
                activity.findViewById<TextView>(ViewIds.textViewToolbarTitle).text = message.title
                bindMessage(message)
            }
        }
        this.message = message
    }

    /**
     * Called from the change listener, which is attached in onResume, so requireView() finds the
     * created view. Each section is shown or hidden on every call, so a changed message replaces
     * the previous binding.
     */
    fun bindMessage(message: Message) {
        // Message title
        val title = requireView().findViewById<TextView>(ViewIds.textViewMessageTitle)
        title.setTextOrGone(message.title)

        // Message date created
        val created = requireView().findViewById<TextView>(ViewIds.textViewMessageDateCreated)
        // Trimming drops leading and trailing characters at or below a space that the formatter
        // may produce.
        created.setTextOrGone(activity.longDateFormat.format(message.created).trim { it <= ' ' })

        // Message body
        val isEmpty = message.body.isBlank()
        val messageBodyView =
            requireView().findViewById<HtmlTextView>(ViewIds.textViewMessageBody)
        if (!isEmpty) {
            // Tags go through fixHtmlTags before rendering. Images inside the HTML are fetched
            // into the same view by HtmlHttpImageGetter.
            messageBodyView.setHtml(
                message.body.fixHtmlTags(),
                HtmlHttpImageGetter(messageBodyView)
            )
            // Keeps the font's own spacing and stretches it by a factor of 1.2.
            messageBodyView.setLineSpacing(0f, 1.2f)
            messageBodyView.visibility = View.VISIBLE
        } else {
            // Clearing the text keeps an earlier body from lingering while the view is hidden.
            messageBodyView.text = ""
            messageBodyView.visibility = View.GONE
        }

        // Message image
        if (message.imageUrl.isNotEmpty()) {
            // Looks up the downloaded copy by message id and image name; loadImage gets this result
            // together with the URI.
            val request = activity.dao.realm.queryDownloadDownloaded(
                Download.ImageRequestKind.messageImage(),
                message.id,
                message.imageName
            ).findFirst()
            val draweeView = requireView().findViewById<SimpleDraweeView>(ViewIds.simpleDraweeViewMessage)
            ImageLoaderHelper.loadImage(request, message.imageUrl, draweeView)
            draweeView.visibility = View.VISIBLE
            // Zooming is offered only when a separate zoom URL exists.
            if (message.zoomImageUrl.isNotEmpty()) {
                draweeView.setOnClickListener(MessageImageClickListener(message.zoomImageUrl, this))
            }
        } else {
            requireView().findViewById<View>(ViewIds.simpleDraweeViewMessage).visibility = View.GONE
        }

        // Message action
        if (message.actionType.isNotEmpty() && message.actionType != Message.defaultActionType) {
            val button = requireView().findViewById<Button>(ViewIds.buttonMessageAction)
            button.text = message.actionTitle
            button.setOnClickListener { OnClickManager.openMessageView(activity, messageId) }
            button.visibility = View.VISIBLE
        } else {
            requireView().findViewById<View>(ViewIds.buttonMessageAction).visibility = View.GONE
        }
    }

    /**
     * Looks up the image view at click time from the fragment's view. It also reads the fragment's
     * private activity field, which Kotlin allows for a nested class.
     */
    class MessageImageClickListener(private val imageUrl: String, private val fragment: MessageFragment) : View.OnClickListener {
        override fun onClick(view: View) {
            val draweeView =
                fragment.requireView().findViewById<SimpleDraweeView>(ViewIds.simpleDraweeViewMessage)
            OnClickManager.showMessageImage(fragment.activity, imageUrl, draweeView, fragment)
        }
    }

    companion object {
        val TAG = "MessageFragment"
        /**
         * The same key is used for the newInstance arguments and the saved state, so onCreate can
         * read either.
         */
        private val ARG_MESSAGE_ID = "messageId"

        fun newInstance(messageId: String): MessageFragment {
            val fragment = MessageFragment()
            val args = Bundle()
            args.putString(ARG_MESSAGE_ID, messageId)
            fragment.arguments = args
            return fragment
        }
    }
}
