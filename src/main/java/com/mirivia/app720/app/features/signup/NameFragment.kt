/*
 * Runs the last step of sign-up inside a parent UserFragment: it takes the e-mail and password
 * from the earlier step, asks for first and last name, and calls the parent's register with all
 * four. newInstance puts the e-mail and password into the arguments. onCreate reads them back,
 * preferring saved state, and onSaveInstanceState writes them again so a recreated fragment keeps
 * them. onViewCreated styles the button and wires the keyboard, while onClick checks both names
 * and either registers or marks the blank ones.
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
import androidx.fragment.app.Fragment
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.features.user.UserFragment
import com.mirivia.app720.helper.UiStyleHelper
import com.mirivia.app720.util2.convertDpToPixel
import com.mirivia.theswanhotelcollection.R

class NameFragment : Fragment(), View.OnClickListener {
    private var buttonColor: Int = 0
    lateinit var userFragment: UserFragment
    lateinit var activity: AppActivity
    /**
     * Filled in onCreate from saved state or arguments; being lateinit, they throw if read before
     * then.
     */
    lateinit var email: String
    lateinit var password: String

    /**
     * Writes both values under the same keys newInstance uses, so onCreate finds them in
     * savedInstanceState after the fragment is recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString(EMAIL_KEY, email)
        outState.putString(PASSWORD_KEY, password)
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        val button = requireView().findViewById<Button>(ViewIds.buttonSubmit)
        val fs = UiStyleHelper.createCornerRadii(true, true, activity.convertDpToPixel(5f).toFloat())
        UiStyleHelper.applyBackground(button, buttonColor, false, fs, activity.convertDpToPixel(1f))
        button.setOnClickListener(this)

        val firstName = requireView().findViewById<EditText>(ViewIds.editTextFirstName)
        // isBlank treats whitespace-only input such as "  " as empty, so it gets the error, and
        // returning true marks the action as consumed; a filled first name moves focus to the last
        // name.
        firstName.setOnEditorActionListener { v, actionId, event ->
            if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                if (!v.text.isBlank()) {
                    requireView().findViewById<EditText>(ViewIds.editTextLastName).requestFocus()
                    return@setOnEditorActionListener false
                } else {
                    v.error = activity.getString(R.string.field_cant_be_empty)
                    return@setOnEditorActionListener true
                }
            }

            return@setOnEditorActionListener false
        }

        val submit = requireView().findViewById<Button>(ViewIds.buttonSubmit)
        submit.text = activity.getString(R.string.register)

        val lastName = requireView().findViewById<EditText>(ViewIds.editTextLastName)
        // Unlike onClick, a filled last name does not register anything; returning false only lets
        // the Done action's default handling run.
        lastName.setOnEditorActionListener { v, actionId, event ->
            if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                if (!v.text.isBlank()) {
                    return@setOnEditorActionListener false
                } else {
                    v.error = activity.getString(R.string.field_cant_be_empty)
                    return@setOnEditorActionListener true
                }
            }

            return@setOnEditorActionListener false
        }

        val lastNameField = requireView().findViewById<EditText>(ViewIds.editTextLastName)
        // The Done key on the last-name keyboard is labelled with the confirm text.
        lastNameField.setImeActionLabel(activity.getString(R.string.confirm), EditorInfo.IME_ACTION_DONE)

    }

    override fun onClick(v: View) {
        val firstName = requireView().findViewById<EditText>(ViewIds.editTextFirstName).text.toString()
        val lastName = requireView().findViewById<EditText>(ViewIds.editTextLastName).text.toString()

        val validFirstName = !firstName.isBlank()
        val validLastName = !lastName.isBlank()

        if (validFirstName && validLastName) {
            // The names are passed last name first, after the e-mail and password carried over
            // from the earlier step.
            userFragment.register(email, password, lastName, firstName)
        } else {
            // Worked cases: both names blank gives both fields errors and focuses the first name;
            // only the last name blank gives it the error and the focus.
            if (!validFirstName) {
                requireView().findViewById<EditText>(ViewIds.editTextFirstName).requestFocus()
                requireView().findViewById<EditText>(ViewIds.editTextFirstName).error = activity.getString(R.string.field_cant_be_empty)
            }
            if (!validLastName) {
                requireView().findViewById<EditText>(ViewIds.editTextLastName).error = activity.getString(R.string.field_cant_be_empty)
                if (validFirstName) {
                    requireView().findViewById<EditText>(ViewIds.editTextLastName).requestFocus()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity = getActivity() as AppActivity
        userFragment = parentFragment as UserFragment
        buttonColor = activity.themeColor

        // Restored state wins over the arguments given at creation
        val bundle = savedInstanceState ?: arguments
        // The !! operators throw if neither saved state nor arguments exist, e.g. when the
        // fragment was built without newInstance, or if either key is missing.
        email = bundle!!.getString(EMAIL_KEY)!!
        password = bundle.getString(PASSWORD_KEY)!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View? {
        super.onCreateView(inflater, container, bundle)

        // Passing false leaves attaching the view to the fragment manager; the cast below throws
        // if the layout's root is not a ViewGroup.
        val view = inflater.inflate(R.layout.fragment_register_part2, container, false)

        return view as ViewGroup
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val EMAIL_KEY = "email"
        private const val PASSWORD_KEY = "password"

        /**
         * The values travel in the arguments bundle, which the fragment keeps across recreation,
         * and onCreate reads them back under the same two keys.
         */
        fun newInstance(email: String, password: String): NameFragment {
            val f = NameFragment()

            val args = Bundle()
            args.putString(EMAIL_KEY, email)
            args.putString(PASSWORD_KEY, password)
            f.arguments = args

            return f
        }
    }
}
