/*
 * Runs the password-reset form that sits inside a UserFragment parent. The form collects an email,
 * a four-character activation code and a new password typed twice, and it calls the parent's
 * changePassword only when every check passes. onCreate caches the host AppActivity, the parent
 * fragment and the theme color. onViewCreated then styles the submit button, wires editor-action
 * listeners that move focus from email to code to password to confirmation, and fills in the
 * parent's links, title and body. Both the confirmation field's action and the submit button end
 * in onClick, which checks every field again.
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
import com.mirivia.app720.util2.isPasswordValid
import com.mirivia.theswanhotelcollection.R

/**
 * Implements View.OnClickListener so the fragment can register itself as the submit button's
 * listener.
 */
class ChangePasswordFragment : Fragment(), View.OnClickListener {
    lateinit var activity: AppActivity
    lateinit var userFragment: UserFragment

    private var color: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The `as` casts throw ClassCastException unless the host is an AppActivity and the parent
        // is a UserFragment; the lateinit fields set here are read by onViewCreated and onClick.
        this.activity = getActivity() as AppActivity
        this.userFragment = parentFragment as UserFragment
        this.color = this.activity.themeColor
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflates with attachToRoot false so the fragment manager attaches the view; the cast
        // requires the layout root to be a ViewGroup.
        return inflater.inflate(R.layout.fragment_change_password, container, false) as ViewGroup
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set styled background
        val buttonSubmit = requireView().findViewById<Button>(ViewIds.buttonSubmit)
        // The corner radius is 5 dp converted to pixels for the current screen density.
        val fourCorners = UiStyleHelper.createCornerRadii(true, true, activity.convertDpToPixel(5f).toFloat())
        // The button background uses the theme color cached in onCreate.
        UiStyleHelper.applyBackground(buttonSubmit, color, false, fourCorners, activity.convertDpToPixel(1f))

        requireView().findViewById<Button>(ViewIds.buttonSubmit).setOnClickListener(this)

        requireView().findViewById<EditText>(ViewIds.editTextEmail).setOnEditorActionListener(
            object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                    // && binds tighter than ||, so this fires on a non-null ENTER or FOCUS key
                    // event, or on IME DONE or NEXT whatever the event. Returning true on bad
                    // input consumes the action, so focus stays put and the error shows. Returning
                    // false after an explicit requestFocus lets default handling continue.
                    if (event != null && (event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_FOCUS) || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                        val email = v.text
                        if (email.isEmailValid) {
                            requireView().findViewById<EditText>(ViewIds.editTextCodeActivation).requestFocus()
                        } else {
                            v.error = activity.getString(R.string.invalid_email)
                            return true
                        }
                    }
                    return false
                }

            }
        )
        requireView().findViewById<EditText>(ViewIds.editTextCodeActivation).setOnEditorActionListener(
            object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                    if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                        // The only check on the code is that its length is exactly 4; content is
                        // not examined, so "12ab" passes here and in onClick.
                        if (v.text.toString().length == 4) {
                            requireView().findViewById<EditText>(ViewIds.editTextPassword).requestFocus()
                        } else {
                            v.error = activity.getString(R.string.invalid_code_4_number)
                            return true
                        }
                    }
                    return false
                }

            }
        )

        // This is the same submit button as above; its label is replaced with the confirm string,
        // overriding the layout text.
        val buttonSend = requireView().findViewById<Button>(ViewIds.buttonSubmit)
        buttonSend.setText(activity.getString(R.string.confirm))

        requireView().findViewById<EditText>(ViewIds.editTextPassword).setOnEditorActionListener(
            object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                    // Unlike the email listener, this listener and the following one react to
                    // ENTER but not to KEYCODE_FOCUS.
                    if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                        val password = v.text
                        if (password.isPasswordValid) {
                            requireView().findViewById<EditText>(ViewIds.editTextPassword2).requestFocus()
                        } else {
                            v.error = activity.getString(R.string.invalid_minimum_6_characters)
                            return true
                        }
                    }
                    return false
                }

            }
        )

        requireView().findViewById<EditText>(ViewIds.editTextPassword2).setOnEditorActionListener(
            object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                    if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                        val password2 = v.text
                        // Both the length rule and the match against the first password field must
                        // hold before the form is submitted.
                        val resultat2 = password2.isPasswordValid
                        // The second lookup is the field v already refers to. Strings are compared
                        // exactly, so "Secret1" and "secret1" differ.
                        val resultSame = requireView().findViewById<EditText>(ViewIds.editTextPassword).text.toString() == requireView().findViewById<EditText>(ViewIds.editTextPassword2).text.toString()
                        if (resultat2 && resultSame) {
                            // Calls onClick directly, so DONE on the last field submits exactly as
                            // a button tap would, including re-checking the email and the code.
                            onClick(requireView().findViewById<Button>(ViewIds.buttonSubmit))
                        } else {
                            // A too-short confirmation is reported in place of a mismatch, so only
                            // one error shows on this field.
                            if (!resultat2) {
                                v.error = activity.getString(R.string.invalid_minimum_6_characters)
                            } else
                            {
                                v.error = activity.getString(R.string.password_not_identical)
                            }
                            return true
                        }
                    }
                    return false
                }
            }
        )

        // The last flag is true only when the stored connection type is combined.
        userFragment.setLinksVisibility(true, true, false, false, activity.getAppPreferences().userConnectionType == BusinessProfile.combinedStyles)


        // Only non-tablet layouts get the activity toolbar title changed; the parent's title and
        // body texts below are set on every device.
        if (!activity.getResources().getBoolean(R.bool.isTablet)) {
            (activity.findViewById<TextView>(ViewIds.textViewToolbarTitle)).setText(activity.getString(R.string.reset))
        }

        (userFragment.requireView().findViewById<TextView>(ViewIds.textViewTitle)).setText(activity.getString(R.string.reset_title))
        (userFragment.requireView().findViewById<TextView>(ViewIds.textViewBody)).setText(activity.getString(R.string.reset_body))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * Ignores v, which may be null because the confirmation listener calls this directly. All
     * checks run first, so every failing field gets its own error. Focus then goes to the first
     * failure in the order email, code, password, confirmation. For example, a valid email with
     * code "123" and password "abc" marks both the code and the password, and focus lands on the
     * code.
     */
    override fun onClick(v: View?) {
        val enteredEmail = requireView().findViewById<EditText>(ViewIds.editTextEmail).getText().toString()
        val enteredPassword = requireView().findViewById<EditText>(ViewIds.editTextPassword).getText().toString()
        val enteredPassword2 = requireView().findViewById<EditText>(ViewIds.editTextPassword2).getText().toString()
        val enteredCodeActivation = requireView().findViewById<EditText>(ViewIds.editTextCodeActivation).getText().toString()

        val resultEmail = enteredEmail.isEmailValid
        val resultCodeActivation = enteredCodeActivation.length == 4
        val resultPassword = enteredPassword.isPasswordValid
        val resultPassword2 = enteredPassword2.isPasswordValid
        val resultSame = enteredPassword == enteredPassword2

        if (resultEmail && resultCodeActivation && resultPassword && resultPassword2 && resultSame) {
            // The second password is not passed, since it equals the first here.
            userFragment.changePassword(enteredEmail, enteredCodeActivation, enteredPassword)
        } else {
            var firstError = false
            if (!resultEmail) {
                requireView().findViewById<EditText>(ViewIds.editTextEmail).error = activity.getString(R.string.invalid_email)
                requireView().findViewById<EditText>(ViewIds.editTextEmail).requestFocus()
                firstError = true
            }
            if (!resultCodeActivation) {
                requireView().findViewById<EditText>(ViewIds.editTextCodeActivation).error = activity.getString(R.string.invalid_code_4_number)
                if (!firstError) {
                    requireView().findViewById<EditText>(ViewIds.editTextCodeActivation).requestFocus()
                    firstError = true
                }
            }
            if (!resultPassword) {
                requireView().findViewById<EditText>(ViewIds.editTextPassword).error = activity.getString(R.string.invalid_minimum_6_characters)
                if (!firstError) {
                    requireView().findViewById<EditText>(ViewIds.editTextPassword).requestFocus()
                    firstError = true
                }
            }
            // The mismatch error appears only when the confirmation passes its own length rule,
            // mirroring the editor listener. firstError needs no update here because no field
            // follows.
            if (!resultPassword2) {
                requireView().findViewById<EditText>(ViewIds.editTextPassword2).error = activity.getString(R.string.invalid_minimum_6_characters)
                if (!firstError) {
                    requireView().findViewById<EditText>(ViewIds.editTextPassword2).requestFocus()
                }
            } else {
                if (!resultSame) {
                    requireView().findViewById<EditText>(ViewIds.editTextPassword2).error = activity.getString(R.string.password_not_identical)
                    if (!firstError) {
                        requireView().findViewById<EditText>(ViewIds.editTextPassword2).requestFocus()
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "ChangePasswordFragment"

        /**
         * TAG is private, so callers get the fragment's fixed tag string through this method.
         */
        fun getTag(): String {
            return TAG
        }
    }
}
