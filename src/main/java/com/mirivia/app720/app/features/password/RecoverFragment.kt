/*
 * Runs the password-recovery request screen inside a UserFragment parent. It asks only for an
 * email and passes a valid one to the parent's forgotPassword. Setup follows the reset screen:
 * onCreate caches the host AppActivity, the parent and the theme color, then onViewCreated styles
 * the submit button, wires the email field's editor action, relabels the button and configures the
 * parent's links and texts.
 */
package com.mirivia.app720.app.features.password

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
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
import com.mirivia.app720.util2.isEmailValid
import com.mirivia.theswanhotelcollection.R

class RecoverFragment : Fragment(), View.OnClickListener {
    lateinit var activity: AppActivity
    lateinit var userFragment: UserFragment

    private var color: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The casts throw ClassCastException unless the host is an AppActivity and the parent a
        // UserFragment.
        this.activity = getActivity() as AppActivity
        this.userFragment = parentFragment as UserFragment
        this.color = this.activity.themeColor
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment manager attaches the returned view.
        return inflater.inflate(R.layout.fragment_forgot_password_part1, container, false) as ViewGroup
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set styled background
        val buttonSubmit = requireView().findViewById<Button>(ViewIds.buttonSubmit)
        val fourCorners = UiStyleHelper.createCornerRadii(true, true, activity.convertDpToPixel(5f).toFloat())
        // Uses the same 5 dp corners and theme color as the reset screen's button.
        UiStyleHelper.applyBackground(buttonSubmit, color, false, fourCorners, activity.convertDpToPixel(1f))

        requireView().findViewById<Button>(ViewIds.buttonSubmit).setOnClickListener(this)

        requireView().findViewById<EditText>(ViewIds.editTextEmail).setOnEditorActionListener(
                object : TextView.OnEditorActionListener {
                    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                        // The precedence is the same as elsewhere: a non-null ENTER event, or IME
                        // DONE or NEXT. KEYCODE_FOCUS is not accepted here.
                        if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                            val email = v.text
                            if (email.isEmailValid) {
                                // No field follows, so valid input just returns false and leaves
                                // the IME's default action to run.
                                return false
                            } else {
                                v.error = activity.getString(R.string.invalid_email)
                                return true
                            }
                        }
                        return false
                    }
                }
        )

        val buttonSend = requireView().findViewById<Button>(ViewIds.buttonSubmit)
        // The label becomes the send string instead of the reset screen's confirm.
        buttonSend.setText(activity.getString(R.string.send))

        // Same link setup as the reset screen, except for the second and fourth flags. The last
        // flag is true only for combined connections.
        userFragment.setLinksVisibility(true, false, false, true, activity.getAppPreferences().userConnectionType == BusinessProfile.combinedStyles)


        // The toolbar title is changed only on non-tablet layouts.
        if (!activity.getResources().getBoolean(R.bool.isTablet)) {
            (activity.findViewById<TextView>(ViewIds.textViewToolbarTitle)).setText(activity.getString(R.string.password_recovery))
        }

        (userFragment.requireView().findViewById<TextView>(ViewIds.textViewTitle)).setText(activity.getString(R.string.password_recovery_title))
        (userFragment.requireView().findViewById<TextView>(ViewIds.textViewBody)).setText(activity.getString(R.string.password_recovery_body))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * The email is checked again on tap, because the editor listener only runs on keyboard
     * actions.
     */
    override fun onClick(v: View) {
        val enteredEmail = requireView().findViewById<EditText>(ViewIds.editTextEmail).getText().toString()

        if (enteredEmail.isEmailValid) {
            // Clearing the error first removes a stale message left by an earlier failed attempt
            // before the request goes to the parent.
            requireView().findViewById<EditText>(ViewIds.editTextEmail).error =  null
            userFragment.forgotPassword(enteredEmail)
        } else {
            requireView().findViewById<EditText>(ViewIds.editTextEmail).error = activity.getString(R.string.invalid_email)
            // Moves focus to the email field so the error is visible and the user can correct it.
            requireView().findViewById<EditText>(ViewIds.editTextEmail).requestFocus()
        }
    }

    companion object {
        private const val TAG = "RecoverFragment"

        /**
         * Returns the private TAG constant to callers outside the class.
         */
        fun getTag(): String {
            return TAG
        }
    }

}
