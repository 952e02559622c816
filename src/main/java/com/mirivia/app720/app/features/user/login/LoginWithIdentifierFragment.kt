/*
 * Shows one identifier field inside a parent UserFragment. On submit, a non-empty identifier goes
 * to the parent's requestSmsCode, and an empty field gets an error and focus instead. onCreate
 * must run before onViewCreated, because it caches the host AppActivity, the parent UserFragment
 * and the theme colour that the view setup reads. onViewCreated styles and wires the submit
 * button, then rewrites the parent's title, body and link visibility, so the parent's view must
 * already exist when this child's view is created.
 */
package com.mirivia.app720.app.features.user.login

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.content.model.BusinessProfile
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.features.user.UserFragment
import com.mirivia.app720.helper.UiStyleHelper
import com.mirivia.app720.util2.convertDpToPixel
import com.mirivia.theswanhotelcollection.R

class LoginWithIdentifierFragment : Fragment(), View.OnClickListener {
    companion object {
        private val TAG = "RecoverFragment"

        fun getTag() : String {
            return TAG
        }
    }

    private lateinit var activity : AppActivity

    private lateinit var userFragment: UserFragment

    /**
     * Starts at 0 and is replaced in onCreate by the activity's theme colour, which the submit
     * button background then uses.
     */
    private var themeColor = 0

    /**
     * Only the submit button has this listener, so every call is a submit; v is never read.
     */
    override fun onClick(v: View?) {
        val identifier: String?

        identifier = view!!.findViewById<EditText>(ViewIds.editTextUserIdentifier).text.toString()

        // TextUtils.isEmpty rejects only a zero-length string, so an identifier of three spaces
        // still reaches requestSmsCode.
        if (!TextUtils.isEmpty(identifier)) {
            (parentFragment as UserFragment).requestSmsCode(identifier)
        } else {
            // The inline error marks the field that failed, and requestFocus moves the cursor back
            // to it.
            view!!.findViewById<EditText>(ViewIds.editTextUserIdentifier).error = activity.getString(R.string.user_connect_bad_id)
            view!!.findViewById<EditText>(ViewIds.editTextUserIdentifier).requestFocus()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        UiStyleHelper.applyBackground(requireView().findViewById(ViewIds.buttonSubmit), themeColor, false,
                UiStyleHelper.createCornerRadii(true, true, activity.convertDpToPixel(5F).toFloat()),
                activity.convertDpToPixel(1F))

        requireView().findViewById<Button>(ViewIds.buttonSubmit).setOnClickListener(this)

        UiStyleHelper.applyBackground(requireView().findViewById(ViewIds.buttonSubmit), themeColor, false,
                UiStyleHelper.createCornerRadii(true, true, activity.convertDpToPixel(5F).toFloat()),
                activity.convertDpToPixel(1F))

        requireView().findViewById<Button>(ViewIds.buttonSubmit).text = activity.getString(R.string.log_in)

        // The first three links show only when the stored connection type equals
        // BusinessProfile.combinedStyles; the last two are always hidden on this screen.
        val isFidelity = (activity.getAppPreferences().userConnectionType == BusinessProfile.combinedStyles)
        userFragment.setLinksVisibility(isFidelity, isFidelity, isFidelity, false, false)

        // Tablets keep their current toolbar title, and only non-tablet layouts get the connection
        // title.
        if (!activity.getResources().getBoolean(R.bool.isTablet)) {
            activity.findViewById<TextView>(ViewIds.textViewToolbarTitle).text = activity.getString(R.string.connection)
        }

        // The localised string gets a space and an exclamation mark appended, so a resource
        // reading "Welcome" is shown as "Welcome !".
        val title = activity.getString(R.string.log_in_title) + " !"
        userFragment.requireView().findViewById<TextView>(ViewIds.textViewTitle).text = title

        userFragment.requireView().findViewById<TextView>(ViewIds.textViewBody).text = activity.getString(R.string.log_in_with_identifier_body)
    }

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast throws ClassCastException if the host activity is not an AppActivity.
        activity = getActivity() as AppActivity

        // This fragment must be nested inside a UserFragment, or the cast throws here.
        userFragment = parentFragment as UserFragment

        themeColor = activity.themeColor
    }

    override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?) : View? {
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.fragment_login_with_identifier, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
