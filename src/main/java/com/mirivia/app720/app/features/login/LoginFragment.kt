/*
 * Shows the login form as a child of a UserFragment. onCreate caches the host activity, the parent
 * fragment and the theme color. onViewCreated needs all three to style the submit button, wire the
 * keyboard actions of the email and password fields, and fill in the parent's title, body and link
 * visibility. Both the submit button and the password field's keyboard action go through onClick.
 * onClick checks the email format, the configured domains and the password rule, then either hands
 * the credentials to userFragment.login or marks each failing field.
 */
package com.mirivia.app720.app.features.login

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

class LoginFragment : Fragment(),
    View.OnClickListener {
    /**
     * Both lateinit fields are assigned in onCreate, so reading them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var activity: AppActivity
    lateinit var userFragment: UserFragment
    /**
     * Stays 0 until onCreate copies activity.themeColor, and is later used as the submit button's
     * background color.
     */
    private var accentColor: Int = 0

    companion object {
        private val TAG = "LoginFragment"
        fun getTag(): String {
            return TAG
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Converts 5dp and 1dp to pixels with the activity's helper before passing them to
        // UiStyleHelper, so the sizes scale with screen density.
        requireView().findViewById<Button>(ViewIds.buttonSubmit)?.let { button ->
            val color = accentColor
            val cornerRadiusPixels = activity.convertDpToPixel(5f).toFloat()
            val cornerRadii =
                UiStyleHelper.createCornerRadii(true, true, cornerRadiusPixels)
            val height = activity.convertDpToPixel(1f)
            UiStyleHelper.applyBackground(button, color, false, cornerRadii, height)
        }
        requireView().findViewById<Button>(ViewIds.buttonSubmit)?.setOnClickListener(this)
        requireView().findViewById<EditText>(ViewIds.editTextEmail)?.clearFocus()
        requireView().findViewById<EditText>(ViewIds.editTextEmail)
            ?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(
                    textView: TextView?,
                    actionId: Int,
                    event: KeyEvent?
                ): Boolean {
                    // For IME actions the event is usually null, so the null-safe keyCode checks
                    // fail and the actionId checks decide. A hardware Enter key press matches
                    // through the event instead.
                    if (event?.keyCode == KeyEvent.KEYCODE_ENTER
                        || event?.keyCode == KeyEvent.KEYCODE_FOCUS
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT
                    ) {
                        val emailText = textView!!.text
                        if (emailText.isEmailValid) {
                            requireView().findViewById<EditText>(ViewIds.editTextPassword)
                                ?.requestFocus()
                            // Returning false leaves the action to the default handling. Returning
                            // true consumes it, so the cursor stays in the invalid field with its
                            // error shown.
                            return false
                        } else {
                            textView.error = activity.getString(R.string.invalid_email)
                            return true
                        }
                    } else {
                        return false
                    }
                }
            })
        requireView().findViewById<Button>(ViewIds.buttonSubmit)
            ?.setText(activity.getString(R.string.log_in))
        // Sets the soft keyboard's Done key label on the password field to "Login".
        requireView().findViewById<EditText>(ViewIds.editTextPassword)
            ?.setImeActionLabel(
                "Login",
                EditorInfo.IME_ACTION_DONE
            );
        requireView().findViewById<EditText>(ViewIds.editTextPassword)
            ?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(
                    textView: TextView?,
                    actionId: Int,
                    event: KeyEvent?
                ): Boolean {
                    if (event?.keyCode == KeyEvent.KEYCODE_ENTER
                        || event?.keyCode == KeyEvent.KEYCODE_FOCUS
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT
                    ) {
                        val passwordText = textView!!.text
                        // A valid password does not log in directly. It routes through onClick, so
                        // the email and domain checks run again before login.
                        if (passwordText.isPasswordValid) {
                            onClick(requireView().findViewById<Button>(ViewIds.buttonSubmit))
                            return false
                        } else {
                            textView.error =
                                activity.getString(R.string.invalid_minimum_6_characters)
                            return true
                        }
                    } else {
                        return false
                    }
                }
            })

        // Register and forgot-password links are shown. The identifier link appears only when the
        // stored connection type equals BusinessProfile.combinedStyles.
        userFragment.setLinksVisibility(
            false,
            showRegister = true,
            showForgotPassword = true,
            showAlreadyCode = false,
            showIdentifier = activity.getAppPreferences().userConnectionType ==
                    BusinessProfile.combinedStyles
        )
        activity.findViewById<TextView>(ViewIds.textViewToolbarTitle)?.text =
            activity.getString(R.string.connection)
        // Writes into the parent's layout, so requireView throws if the parent fragment has no
        // view yet.
        userFragment.requireView().findViewById<TextView>(ViewIds.textViewTitle)?.text =
            activity.getString(R.string.log_in_title) + " !"

        val textView = userFragment.requireView().findViewById<TextView>(ViewIds.textViewBody)
        var instructions = activity.getString(R.string.log_in_body)
        val userDomains = activity.appPreferences.userConnectionDomains.toList()
        // The domain hint is added only when domains are configured. The list is joined with ", "
        // and a localized " or " as the two separators.
        if (userDomains.isNotEmpty()) {
            instructions += "\n" + getString(
                R.string.user_connection_domains_instructions,
                userDomains.joinToStringExtended(
                    ", ", " " + activity.getString(R.string.or) + " "
                )
            )
        }
        textView?.text = instructions
    }

    override fun onClick(v: View?) {
        val email =
            requireView().findViewById<EditText>(ViewIds.editTextEmail)?.text.toString()
        val password =
            requireView().findViewById<EditText>(ViewIds.editTextPassword)?.text.toString()
        val userDomains = activity.appPreferences.userConnectionDomains.toList()
        // When domains are configured, the email must match one of them
        val isEmailValid =
            email.isEmailValid && (userDomains.isEmpty() || userDomains.find {
                email.contains(it)
            } != null)
        val isPasswordValid = password.isPasswordValid
        if (isEmailValid && isPasswordValid) {
            // WIll log in
            userFragment.login(email, password)
        } else {
            // Records whether the email field already took focus, so a later password error does
            // not move focus away from it.
            var cancel = false
            if (!isEmailValid) {
                requireView().findViewById<EditText>(ViewIds.editTextEmail)?.error =
                    activity.getString(R.string.invalid_email)
                requireView().findViewById<EditText>(ViewIds.editTextEmail)
                    ?.requestFocus()
                cancel = true
            }
            // Runs independently of the format check. An email that is well formed but outside
            // every domain gets both the field error and the explanatory dialog.
            if (userDomains.isNotEmpty() && userDomains.find {
                    email.contains(it)
                } == null) {
                requireView().findViewById<EditText>(ViewIds.editTextEmail)?.error =
                    activity.getString(R.string.invalid_email)
                requireView().findViewById<EditText>(ViewIds.editTextEmail)
                    ?.requestFocus()

                val message =
                    getString(
                        R.string.user_connection_domains_bad_email, userDomains.joinToStringExtended(
                            ", ", " " + activity.getString(R.string.or) + " "
                        ))
                // Modal error dialog with a single OK button. Nothing happens on dismissal beyond
                // closing it.
                val builder = MaterialDialog.Builder(activity)
                builder.title(R.string.error)
                builder.content(message)
                builder.positiveText(android.R.string.ok)
                builder.show()
                cancel = true
            }
            if (!isPasswordValid) {
                requireView().findViewById<EditText>(ViewIds.editTextPassword)?.error =
                    activity.getString(R.string.invalid_minimum_6_characters)
                // Example: a malformed email with a 3-character password marks both fields, and
                // focus stays on the email field.
                if (!cancel) {
                    requireView().findViewById<EditText>(ViewIds.editTextPassword)
                        ?.requestFocus()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both casts throw ClassCastException unless the host activity is an AppActivity and the
        // parent fragment is a UserFragment.
        activity = getActivity() as AppActivity
        userFragment = (parentFragment as UserFragment)
        accentColor = activity.themeColor
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Passes attachToRoot false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_login, container, false) as ViewGroup
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
