/*
 * Asks the user to type back a validation code and checks it locally against the code given to
 * newInstance. A match clears the field error and calls the parent UserFragment's requestResetCode
 * with the stored identifier, and a mismatch shows an error and refocuses the field. The code and
 * identifier arrive in the fragment arguments, are read in onCreate and are written again in
 * onSaveInstanceState, so a recreated fragment reads the same pair from its saved bundle. onCreate
 * must run first, since it sets the lateinit fields that the click handler and view setup read.
 */
package com.mirivia.app720.app.features.user.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.features.user.UserFragment
import com.mirivia.app720.helper.UiStyleHelper
import com.mirivia.app720.util2.convertDpToPixel
import com.mirivia.theswanhotelcollection.R

class ValidationCodeFragment : Fragment() {
    companion object {
        /**
         * Both keys serve the arguments bundle and the saved-state bundle alike, which lets
         * onCreate read either bundle with the same lookups.
         */
        private val VALIDATION_CODE_KEY = "validation_code"
        private val IDENTIFIER_KEY = "identifier"

        fun getIdentifierKey() : String { return IDENTIFIER_KEY }

        fun getValidationCodeKey() : String { return VALIDATION_CODE_KEY }

        /**
         * Both strings must be supplied, because onCreate throws a NullPointerException through !!
         * when either key is missing from the bundle.
         */
        fun newInstance(validationCode: String, identifier: String) : ValidationCodeFragment {
            val fragment = ValidationCodeFragment()

            val args = Bundle()
            args.putString(getValidationCodeKey(), validationCode)
            args.putString(getIdentifierKey(), identifier)
            fragment.arguments = args

            return fragment
        }
    }

    private lateinit var activity : AppActivity
    /**
     * Set only in onCreate; reading these fields earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var validationCode : String
    private lateinit var identifier : String

    private lateinit var userFragment: UserFragment

    private var themeColor = 0

    fun getIdentifier() : String { return identifier }

    fun getUserFragment() : UserFragment { return userFragment }

    fun getValidationCode() : String { return validationCode }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Keep the code and identifier so onCreate can restore them.
        outState.putString(VALIDATION_CODE_KEY, validationCode)
        outState.putString(IDENTIFIER_KEY, identifier)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        UiStyleHelper.applyBackground(requireView().findViewById(ViewIds.buttonValidateCode), themeColor, false,
                UiStyleHelper.createCornerRadii(true, true, activity.convertDpToPixel(5F).toFloat()),
                activity.convertDpToPixel(1F))

        requireView().findViewById<Button>(ViewIds.buttonValidateCode).setOnClickListener {
            // The check is an exact, case-sensitive string match with no trimming, so typing "1234
            // " against a stored "1234" counts as a mismatch.
            if (requireView().findViewById<EditText>(ViewIds.editTextValidationCode).text.toString() == getValidationCode()) {
                requireView().findViewById<EditText>(ViewIds.editTextValidationCode).error = null
                // The parent receives the identifier, not the typed code.
                getUserFragment().requestResetCode(getIdentifier())
            } else {
                requireView().findViewById<EditText>(ViewIds.editTextValidationCode).error = "Code de validation invalide"
                requireView().findViewById<EditText>(ViewIds.editTextValidationCode).requestFocus()
            }
        }

        // These lines overwrite the parent's shared title and body views, so the text shown is set
        // by whichever child's view was created last.
        userFragment.requireView().findViewById<TextView>(ViewIds.textViewTitle).text = activity.getString(R.string.validation_code_title)

        userFragment.requireView().findViewById<TextView>(ViewIds.textViewBody).text = activity.getString(R.string.validation_code_body)
    }

    override fun onCreate(bundle : Bundle?) {
        super.onCreate(bundle)

        activity = getActivity() as AppActivity

        // Saved state takes priority: after recreation the bundle holds the pair written in
        // onSaveInstanceState, and otherwise the newInstance arguments are used; if both are null,
        // !! throws.
        val arguments = (if (bundle != null) { bundle } else { getArguments() })!!
        validationCode = arguments.getString(VALIDATION_CODE_KEY)!!
        identifier = arguments.getString(IDENTIFIER_KEY)!!

        // The parent must be a UserFragment, or the cast throws, and the button handler depends on
        // this reference for requestResetCode.
        userFragment = parentFragment as UserFragment

        themeColor = activity.themeColor
    }

    override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?) : View? {
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.fragment_validation_code, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
