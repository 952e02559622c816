/*
 * Runs the first step of sign-up inside a parent UserFragment: it collects an e-mail and a
 * password typed twice, checks them, and hands a passing pair to the parent's checkEmail. onCreate
 * must run first, since it fills the activity, parent and colour fields that onViewCreated and
 * every listener read. onViewCreated styles the submit button and wires the keyboard so Enter,
 * Done or Next on a field checks that field and moves focus forward. It also writes the sign-up
 * title, body and toolbar text into the parent's and activity's views. The confirm field's
 * keyboard action and the button both end in onClick, which rechecks every field and marks the
 * failing ones.
 */
package com.mirivia.app720.app.features.signup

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
import com.mirivia.app720.util2.isPasswordValid
import com.mirivia.app720.util2.joinToStringExtended
import com.mirivia.theswanhotelcollection.R
import com.afollestad.materialdialogs.MaterialDialog

class EmailAvailabilityFragment : Fragment(), View.OnClickListener {
    /**
     * Theme colour copied from the activity in onCreate; it stays 0 until then and is used only
     * for the submit button's background.
     */
    private var buttonColor: Int = 0
    /**
     * Both set in onCreate by casting the host activity and parent fragment; being lateinit,
     * reading either one before onCreate throws.
     */
    lateinit var userFragment: UserFragment
    lateinit var activity: AppActivity

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        val button = requireView().findViewById<Button>(ViewIds.buttonSubmit)
        // 5 dp is converted to pixels for the corner radii, and 1 dp more is converted for
        // applyBackground below, so the sizes scale with screen density.
        val fs = UiStyleHelper.createCornerRadii(true, true, activity.convertDpToPixel(5f).toFloat())
        UiStyleHelper.applyBackground(button, buttonColor, false, fs, activity.convertDpToPixel(1f))
        button.setOnClickListener(this)

        val email = requireView().findViewById<EditText>(ViewIds.editTextEmail)
        // Because && binds tighter than ||, the check fires on an Enter key event or on a Done or
        // Next editor action; returning true marks the action as consumed, while false lets the
        // default handling run.
        email.setOnEditorActionListener { v, actionId, event ->
            if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                // A well-formed address moves focus to the first password field; the
                // allowed-domain list is not checked here, only in onClick.
                if (v.text.isEmailValid) {
                    requireView().findViewById<EditText>(ViewIds.editTextPassword).requestFocus()
                    return@setOnEditorActionListener false
                } else {
                    v.error = activity.getString(R.string.invalid_email)
                    return@setOnEditorActionListener true
                }
            }

            return@setOnEditorActionListener false
        }

        // The same id is looked up again, so this label lands on the button styled above.
        val submit = requireView().findViewById<Button>(ViewIds.buttonSubmit)
        submit.text = activity.getString(R.string.text_continue)

        val password1 = requireView().findViewById<EditText>(ViewIds.editTextPassword)
        password1.setOnEditorActionListener { v, actionId, event ->
            if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                // Same pattern as the e-mail field: passing moves focus to the confirm field, and
                // failing shows the minimum-length message.
                if (v.text.isPasswordValid) {
                    requireView().findViewById<EditText>(ViewIds.editTextPassword2).requestFocus()
                    return@setOnEditorActionListener false
                } else {
                    v.error = activity.getString(R.string.invalid_minimum_6_characters)
                    return@setOnEditorActionListener true
                }
            }

            return@setOnEditorActionListener false
        }

        val password2 = requireView().findViewById<EditText>(ViewIds.editTextPassword2)
        password2.setOnEditorActionListener { v, actionId, event ->
            if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                val isPasswordValid = v.text.isPasswordValid
                // Both fields are read from the view at this moment, so the comparison uses what
                // is typed now; v is the confirm field itself.
                val identical = requireView().findViewById<EditText>(ViewIds.editTextPassword).text.toString() == requireView().findViewById<EditText>(ViewIds.editTextPassword2).text.toString()

                if (isPasswordValid && identical) {
                    // A valid, matching confirm runs the same path as pressing the button, so
                    // onClick rechecks all three fields, including the e-mail's domain.
                    onClick(requireView().findViewById(ViewIds.buttonSubmit))
                    return@setOnEditorActionListener false
                } else {
                    if (!isPasswordValid) {
                        v.error = activity.getString(R.string.invalid_minimum_6_characters)
                        return@setOnEditorActionListener true
                    } else {
                        v.error = activity.getString(R.string.password_not_identical)
                        return@setOnEditorActionListener true
                    }
                }
            }

            return@setOnEditorActionListener false
        }

        // The last flag is true only when the stored connection type is combined.
        userFragment.setLinksVisibility(true, false, false, false, activity.getAppPreferences().userConnectionType == BusinessProfile.combinedStyles);

        // Only when the isTablet resource is false does the activity's toolbar get the sign-up
        // title; otherwise the toolbar is left as it is.
        if (!activity.resources.getBoolean(R.bool.isTablet)) {
            val toolbarText = activity.findViewById<TextView>(ViewIds.textViewToolbarTitle)
            toolbarText.text = activity.getString(R.string.sign_up)
        }

        // Title and body are found in the parent fragment's view, so the parent's view must
        // already exist when this runs.
        val title = userFragment.requireView().findViewById<TextView>(ViewIds.textViewTitle)
        title.text = activity.getString(R.string.sign_up_title)

        val body = userFragment.requireView().findViewById<TextView>(ViewIds.textViewBody)
        var bodyText: String = activity.getString(R.string.sign_up_body)
        val userConnectionDomains = activity.getAppPreferences().userConnectionDomains.toList()
        // With domains set, an extra line lists them: joinToStringExtended gets ", " and the
        // localised "or" wrapped in spaces, and its result fills the instructions string.
        if (userConnectionDomains.isNotEmpty()) {
            bodyText += "\n" + getString(R.string.user_connection_domains_instructions, userConnectionDomains.joinToStringExtended(", ", " "+activity.getString(R.string.or)+" "))
        }
        body.text = bodyText

    }

    /**
     * All three fields are read on each call and nothing is kept between calls, so the button and
     * the confirm field's Done action get the same checks.
     */
    override fun onClick(v: View?) {
        val email = requireView().findViewById<EditText>(ViewIds.editTextEmail).text.toString()
        val password = requireView().findViewById<EditText>(ViewIds.editTextPassword).text.toString()
        val password2 = requireView().findViewById<EditText>(ViewIds.editTextPassword2).text.toString()

        val userConnectionDomains = activity.getAppPreferences().userConnectionDomains.toList()
        // A well-formed e-mail must also end with one of the allowed domains, if any are set
        val validEmail = if (email.isEmailValid) {
            userConnectionDomains.isEmpty() || userConnectionDomains.find{ email.endsWith(it)} != null
        } else {
            false
        }
        val validPassword = password.isPasswordValid
        val validPassword2 = password2.isPasswordValid
        // Plain string equality, so passwords differing only in letter case or in trailing spaces
        // count as different.
        val identical = password == password2

        if (validEmail && validPassword && validPassword2 && identical) {
            userFragment.checkEmail(email, password)
        } else {
            // Only the first invalid field takes the focus
            var focused = false
            if(!validEmail) {
                requireView().findViewById<EditText>(ViewIds.editTextEmail).error = activity.getString(R.string.invalid_email)
                requireView().findViewById<EditText>(ViewIds.editTextEmail).requestFocus()
                focused = true
            }
            // This runs even when the address was already flagged as malformed, so an address
            // outside the allowed domains gets the field error and a dialog naming the accepted
            // domains.
            if(userConnectionDomains.isNotEmpty()) {
                if (userConnectionDomains.find { email.endsWith(it) } == null) {
                    requireView().findViewById<EditText>(ViewIds.editTextEmail).error = activity.getString(R.string.invalid_email)
                    requireView().findViewById<EditText>(ViewIds.editTextEmail).requestFocus()
                    val acceptedDomains = userConnectionDomains.joinToStringExtended(", ", " "+activity.getString(R.string.or)+" ")
                    MaterialDialog.Builder(activity).apply {
                        title(R.string.error)
                        content(this@EmailAvailabilityFragment.getString(R.string.user_connection_domains_bad_email, acceptedDomains))
                        positiveText(android.R.string.ok)
                        show()
                    }
                    focused = true
                }
            }
            // Worked case: e-mail fine, first password too short, confirm long enough but
            // different. The first password gets its error and the focus, then the else-if below
            // adds the not-identical error to the confirm field without moving focus.
            if (!validPassword) {
                requireView().findViewById<EditText>(ViewIds.editTextPassword).error = activity.getString(R.string.invalid_minimum_6_characters)
                if (!focused) {
                    requireView().findViewById<EditText>(ViewIds.editTextPassword).requestFocus()
                    focused = true
                }
            }
            // A confirm that fails the length rule gets only that message; the not-identical check
            // runs only once its length passes.
            if (!validPassword2) {
                requireView().findViewById<EditText>(ViewIds.editTextPassword2).error = activity.getString(R.string.invalid_minimum_6_characters)
                if (!focused) {
                    requireView().findViewById<EditText>(ViewIds.editTextPassword2).requestFocus()
                }
            } else if (!identical) {
                requireView().findViewById<EditText>(ViewIds.editTextPassword2).error = activity.getString(R.string.password_not_identical)
                if (!focused) {
                    requireView().findViewById<EditText>(ViewIds.editTextPassword2).requestFocus()
                }
            }
        }
    }

    /**
     * The casts throw unless the host activity is an AppActivity and the parent fragment is a
     * UserFragment; a null parent also fails the cast.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity = getActivity() as AppActivity
        userFragment = parentFragment as UserFragment
        buttonColor = activity.themeColor
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View? {
        super.onCreateView(inflater, container, bundle)

        // Passing false leaves attaching the view to the fragment manager; the cast below throws
        // if the layout's root is not a ViewGroup.
        val view = inflater.inflate(R.layout.fragment_email_availability_register, container, false)

        return view as ViewGroup
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val TAG = "EmailAvailabilityFragment"

        fun getTag(): String {
            return TAG
        }
    }
}
