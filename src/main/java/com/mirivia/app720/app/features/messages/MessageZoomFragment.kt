/*
 * Shows one image URL full size in a zoomable PhotoView loaded with Picasso. The URL comes from
 * the arguments or the saved state, as written by newInstance and onSaveInstanceState. The
 * background is darkened just before the view's first draw, and tapping outside the photo is
 * handled like pressing Back. onResume sets the toolbar title to the zoom string.
 */
package com.mirivia.app720.app.features.messages

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.OneShotPreDrawListener
import androidx.fragment.app.Fragment
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.theswanhotelcollection.R
import com.github.chrisbanes.photoview.PhotoView
import com.squareup.picasso.Picasso

class MessageZoomFragment : Fragment() {

    private lateinit var activity: AppActivity
    lateinit var messageImageUrl: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as AppActivity
        val bundle = savedInstanceState ?: arguments
        // Saved state takes priority over the arguments, and a missing URL throws here.
        messageImageUrl = bundle!!.getString(ARG_IMAGE_URL)!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_zoom_image, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val photoView = view.findViewById<PhotoView>(ViewIds.photoView)

        Picasso.get()
            .load(messageImageUrl)
            .into(photoView)

        // The listener runs the runnable once, just before the photo view is first drawn, and then
        // removes itself.
        OneShotPreDrawListener.add(photoView, DarkBackgroundRunnable(photoView))

        photoView.setOnOutsidePhotoTapListener {
            activity.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // The title is written only when the activity's isCurrentFragment check passes for this
        // fragment.
        if (activity.isCurrentFragment(this)) {
            activity.findViewById<TextView>(ViewIds.textViewToolbarTitle).text = getString(R.string.zoom)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(ARG_IMAGE_URL, messageImageUrl)
    }

    /**
     * A [Runnable] which sets the given [View]'s background color to a translucent black.
     */
    class DarkBackgroundRunnable(private val view: View) : Runnable {
        override fun run() {
            view.setBackgroundColor(Color.parseColor("#DD000000"))
        }
    }

    companion object {
        val TAG = "MessageZoomFragment"
        /**
         * The same key is used for the newInstance arguments and the saved state, so onCreate can
         * read either.
         */
        private val ARG_IMAGE_URL = "messageImageUrl"

        fun newInstance(messageImageUrl: String): MessageZoomFragment {
            val fragment = MessageZoomFragment()
            val args = Bundle()
            args.putString(ARG_IMAGE_URL, messageImageUrl)
            fragment.arguments = args
            return fragment
        }
    }
}
