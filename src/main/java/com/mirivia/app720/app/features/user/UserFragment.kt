/*
 * Hosts a set of account screens (login, identifier login, registration, password recovery and
 * code-based password change) as child fragments in one container, and runs the network calls
 * those screens need. Link text views and the stored connection type pick a mode, and showMode
 * turns that mode into a child fragment transaction. Each request method shows one modal progress
 * dialog, calls App360Api, dismisses the dialog in the callback, parses the "response" object and
 * branches on its "status" string. On success the user is saved through salesHoursDao.saveUser
 * with a lambda that shows a confirmation and pops this fragment off the activity stack. The
 * activity field set in onCreate must be in place before any other method runs.
 */
package com.mirivia.app720.app.features.user

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.mirivia.app720.ViewIds
import com.mirivia.app720.api.App360Api
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.features.home.HomeFragment
import com.mirivia.app720.app.features.user.login.LoginWithIdentifierFragment
import com.mirivia.app720.app.features.user.login.ValidationCodeFragment
import com.mirivia.app720.app.features.login.LoginFragment
import com.mirivia.app720.app.features.password.ChangePasswordFragment
import com.mirivia.app720.app.features.password.RecoverFragment
import com.mirivia.app720.app.features.signup.EmailAvailabilityFragment
import com.mirivia.app720.app.features.signup.NameFragment
import com.mirivia.app720.base.Dismissible
import com.mirivia.app720.util2.hideSoftKeyboard
import com.mirivia.app720.util2.popStackUntilSpecificFragment
import com.mirivia.theswanhotelcollection.R
import com.github.kittinunf.fuel.core.FuelError
import com.afollestad.materialdialogs.MaterialDialog
import app.content.model.BusinessProfile
import org.json.JSONObject

/**
 * Implements Dismissible so the host can ask isDismissible whether a back press is consumed here,
 * either by popping a child screen or by refusing to leave while no user is connected.
 */
class UserFragment : Fragment(), Dismissible {
    /**
     * Stays 0 until onCreate copies the activity theme color into it; onViewCreated then uses it
     * to tint the title and every link.
     */
    private var primaryColor: Int= 0
    /**
     * Assigned only in onCreate; reading it earlier throws UninitializedPropertyAccessException,
     * and every request method and getAppActivity depend on it.
     */
    private lateinit var activity: AppActivity
    /**
     * Recomputed on every onViewCreated, so an earlier value is never restored across view
     * recreation.
     */
    private var mode = MODE_LOGIN
    /**
     * Holds the dialog returned by showLoadingDialog so dismissProgress can close it; it refers to
     * at most one dialog at a time.
     */
    private var loadingDialog: MaterialDialog? = null

    /**
     * Built on first use from the activity, so it must not be read before onCreate; the same
     * tinted Drawable instance is shared by showStatusError and handleRequestError. The !! throws
     * if the resource cannot be loaded.
     */
    private val errorIcon: Drawable by lazy {
        ContextCompat.getDrawable(
            getAppActivity(),
            com.mirivia.theswanhotelcollection.R.drawable.ic_error_outline_black_24dp
        )!!
            .apply {
                // SRC_ATOP keeps the icon's alpha shape and replaces its color with the red
                // resource.
                setColorFilter(
                    ContextCompat.getColor(
                        getAppActivity(),
                        com.mirivia.theswanhotelcollection.R.color.beauty_red
                    ), PorterDuff.Mode.SRC_ATOP
                )
            }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException if this fragment is hosted by any other activity
        // type.
        activity = getActivity() as AppActivity
        primaryColor = activity.themeColor
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val layout = R.layout.fragment_user
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(layout, container, false) as ViewGroup
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(ViewIds.textViewTitle).setTextColor(primaryColor)

        // Tapping empty space in the form hides the soft keyboard.
        requireView().findViewById<LinearLayout>(ViewIds.linearLayoutForm).setOnClickListener {
            getAppActivity().hideSoftKeyboard()
        }

        requireView().findViewById<TextView>(ViewIds.textViewLinkLogin).setTextColor(primaryColor)
        requireView().findViewById<TextView>(ViewIds.textViewLinkLogin).setOnClickListener {
            showMode(MODE_LOGIN)
        }

        requireView().findViewById<TextView>(ViewIds.textViewLinkLoginWithIdentifier).setTextColor(primaryColor)
        requireView().findViewById<TextView>(ViewIds.textViewLinkLoginWithIdentifier).setOnClickListener {
            showMode(MODE_LOGIN_WITH_IDENTIFIER)
        }

        requireView().findViewById<TextView>(ViewIds.textViewLinkRegister).setTextColor(primaryColor)
        requireView().findViewById<TextView>(ViewIds.textViewLinkRegister).setOnClickListener {
            showMode(MODE_REGISTER)
        }

        requireView().findViewById<TextView>(ViewIds.textViewLinkForgotPassword).setTextColor(primaryColor)
        requireView().findViewById<TextView>(ViewIds.textViewLinkForgotPassword).setOnClickListener {
            showMode(MODE_FORGOT_PASSWORD)
        }

        requireView().findViewById<TextView>(ViewIds.textViewLinkAlreadyCode).setTextColor(primaryColor)
        requireView().findViewById<TextView>(ViewIds.textViewLinkAlreadyCode).setOnClickListener {
            showMode(MODE_ALREADY_CODE)
        }

        // Login is the default; only an identifier-style connection type stored in preferences
        // switches the first screen to identifier login.
        mode = MODE_LOGIN

        if (activity.getAppPreferences().userConnectionType == BusinessProfile.identifierStyles) {
            mode = MODE_LOGIN_WITH_IDENTIFIER
        }

        // Runs on every view creation, so a recreated view always starts on the mode picked above
        // rather than the last one shown.
        showMode(mode)
    }

    override fun onStart() {
        super.onStart()
        // Hides the keyboard each time the fragment becomes visible, including on return from the
        // background.
        activity.hideSoftKeyboard()
    }

    /**
     * Replaces the child container with the given screen and records it on the child back stack
     * under a name taken from its type; types not listed here, such as NameFragment, use
     * "UserChildFragment".
     */
    fun showChildFragment(fragment: Fragment) {
        var tagName = "UserChildFragment"
        when (fragment) {
            is ChangePasswordFragment -> {
                tagName = ChangePasswordFragment.getTag()
            }
            is RecoverFragment -> {
                tagName = RecoverFragment.getTag()
            }
            is LoginFragment -> {
                tagName = LoginFragment.getTag()
            }
            is EmailAvailabilityFragment -> {
                tagName = EmailAvailabilityFragment.getTag()
            }
            is LoginWithIdentifierFragment -> {
                tagName = LoginWithIdentifierFragment.getTag()
            }
        }

        // Runs before the new transaction begins, so whatever it does to the child back stack is
        // done before the new entry is added.
        childFragmentManager.popStackUntilSpecificFragment(HomeFragment.tag, false, true)

        val transaction = childFragmentManager.beginTransaction()
        // The four animations are, in order, enter, exit, pop-enter and pop-exit, so going forward
        // slides left and going back slides right.
        transaction.setCustomAnimations(
            R.anim.fragment_slide_left_enter,
            R.anim.fragment_slide_left_exit,
            R.anim.fragment_slide_right_enter,
            R.anim.fragment_slide_right_exit
        )
        transaction.replace(R.id.fragment_container, fragment)

        // Each call adds one back stack entry; isDismissible counts these entries to decide
        // whether back pops a child screen.
        transaction.addToBackStack(tagName)
        // Plain commit throws IllegalStateException if the fragment's state is already saved; the
        // network callbacks below use commitAllowingStateLoss instead.
        transaction.commit()
    }

    /**
     * Uses the activity's own fragment manager, not the child one, and pops only when the fragment
     * currently in its fragment_container is a UserFragment, so no other screen is removed by
     * mistake.
     */
    fun popFragment() {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
        if (fragment is UserFragment) {
            activity.supportFragmentManager.popBackStack()
        }
    }

    fun getAppActivity(): AppActivity {
        return activity
    }

    /**
     * Maps a server status to a message; any unlisted value, including the empty string optString
     * returns when "status" is missing, falls to error_unknown. For example "bad_code" shows
     * invalid_reset_code.
     */
    fun showStatusError(status: String) {
        val alertmsg = MaterialDialog.Builder(activity)
        alertmsg.icon(errorIcon)
        alertmsg.title(R.string.error)
        alertmsg.positiveText(android.R.string.ok)
        alertmsg.content(
            when (status) {
                "id_unknown" -> R.string.user_connect_error_id_unknown
                "email_unknown" -> R.string.email_unknown
                "bad_password" -> R.string.incorrect_password
                "email_already_exists" -> R.string.email_already_exists
                "bad_code" -> R.string.invalid_reset_code
                else -> R.string.error_unknown
            }
        )
        alertmsg.show()
    }

    /**
     * Called with the "response" object of a successful login, SMS or reset-code reply. The opt
     * getters give 0L, "" or null for missing keys instead of throwing, so a partial reply is
     * still saved.
     */
    fun onUserLoaded(jsonObject: JSONObject) {
        val userId = jsonObject.optLong("user_id")
        val email = jsonObject.optString("email")
        val firstName = jsonObject.optString("firstname")
        val lastName = jsonObject.optString("lastname")
        val groups = jsonObject.optJSONArray("groups")
        val orders = jsonObject.optJSONArray("orders")
        // Lambda handed to saveUser; when it runs it shows a green-tinted "connected" dialog and
        // then leaves this screen through popFragment.
        val callback = {
            val alertmsg = MaterialDialog.Builder(getAppActivity())
            alertmsg.title(R.string.you_are_connected)
            alertmsg.icon(
                ContextCompat.getDrawable(
                    getAppActivity(),
                    com.mirivia.theswanhotelcollection.R.drawable.ic_done_black_24dp
                )!!
                    .apply {
                        setColorFilter(
                            ContextCompat.getColor(
                                getAppActivity(),
                                com.mirivia.theswanhotelcollection.R.color.beauty_green
                            ), PorterDuff.Mode.SRC_ATOP
                        )
                    }
            )
            alertmsg.positiveText(android.R.string.ok)
            alertmsg.show()
            popFragment()
        }
        val dao = activity.dao
        val user = dao.salesHoursDao
        // Passes the current localId along with the user, and null as the last argument.
        user.saveUser(userId, email, firstName, lastName, activity.getAppPreferences().localId, groups, orders, callback, null)
    }

    /**
     * Values outside the five MODE constants do nothing, leaving the current child screen in
     * place.
     */
    fun showMode(value: Int) {
        when (value) {
            MODE_LOGIN -> showChildFragment(LoginFragment())
            MODE_REGISTER -> showChildFragment(EmailAvailabilityFragment())
            MODE_FORGOT_PASSWORD -> showChildFragment(RecoverFragment())
            MODE_ALREADY_CODE -> showChildFragment(ChangePasswordFragment())
            MODE_LOGIN_WITH_IDENTIFIER -> showChildFragment(LoginWithIdentifierFragment())
        }
    }

    /**
     * GONE removes a link's space from the layout rather than just hiding it. The argument order
     * differs from the view order: showIdentifier is last but controls the second link, so
     * setLinksVisibility(true, false, false, false, true) shows only the two login links.
     */
    fun setLinksVisibility(
        showLogin: Boolean,
        showRegister: Boolean,
        showForgotPassword: Boolean,
        showAlreadyCode: Boolean,
        showIdentifier: Boolean
    ) {
        requireView().findViewById<TextView>(ViewIds.textViewLinkLogin).visibility =
            if (showLogin) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(ViewIds.textViewLinkLoginWithIdentifier).visibility =
            if (showIdentifier) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(ViewIds.textViewLinkRegister).visibility =
            if (showRegister) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(ViewIds.textViewLinkForgotPassword).visibility =
            if (showForgotPassword) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(ViewIds.textViewLinkAlreadyCode).visibility =
            if (showAlreadyCode) View.VISIBLE else View.GONE
    }

    /**
     * The API takes password before the verification code, the reverse of this method's parameter
     * order. On "ok" the user is saved with null groups and orders, and the saveUser lambda
     * confirms the change and leaves the screen.
     */
    fun changePassword(email: String, codeVerification: String, password: String) {
        val loadingMsg = activity.getString(R.string.loading_change_password)
        showLoadingDialog(loadingMsg)
        App360Api.changePassword(
            email,
            password,
            codeVerification,
            activity.getAppPreferences().localId.toString()
        ).responseString { _, _, result ->
            dismissProgress()
            // Destructures the Fuel Result into its success value and its FuelError; exactly one
            // of them is set.
            val (data, error) = result
            if (error == null) {
                if (data != null) {
                    // JSONObject throws JSONException on a body that is not JSON, and
                    // getJSONObject throws when "response" is missing.
                    val json = JSONObject(data)
                    val jsonResponse = json.getJSONObject("response")
                    // An empty response object falls through every branch, so the progress dialog
                    // closes with no message shown.
                    if (jsonResponse.length() != 0) {
                        val status = jsonResponse.optString("status")
                        if (status == "ok") {
                            val userId = jsonResponse.optLong("user_id")
                            val firstName = jsonResponse.optString("firstname")
                            val lastName = jsonResponse.optString("lastname")
                            val dao = getAppActivity().dao
                            val user = dao.salesHoursDao
                            user.saveUser(
                                userId,
                                email,
                                firstName,
                                lastName,
                                getAppActivity().getAppPreferences().localId,
                                null,
                                null,
                                {
                                    val alertmsg = MaterialDialog.Builder(getAppActivity())
                                    alertmsg.content(R.string.password_changed)
                                    // iconRes shows the check icon without the tint applied in
                                    // onUserLoaded.
                                    alertmsg.iconRes(com.mirivia.theswanhotelcollection.R.drawable.ic_done_black_24dp)
                                    alertmsg.positiveText(android.R.string.ok)
                                    alertmsg.show()
                                    popFragment()
                                },
                                null
                            )
                        } else {
                            showStatusError(status)
                        }
                    }
                }
            } else {
                handleRequestError(error)
            }
        }
    }

    /**
     * Sends the credentials with the localId as a string; an "ok" reply goes straight to
     * onUserLoaded, any other status to showStatusError.
     */
    fun login(email: String, password: String) {
        val loadingMsg = activity.getString(R.string.loading_connection)
        showLoadingDialog(loadingMsg)
        App360Api.login(
            email,
            password,
            activity.getAppPreferences().localId.toString()
        ).responseString { _, _, result ->
            dismissProgress()
            val (data, error) = result
            if (error == null) {
                if (data != null) {
                    val json = JSONObject(data)
                    val jsonResponse = json.getJSONObject("response")
                    if (jsonResponse.length() != 0) {
                        val status = jsonResponse.optString("status")
                        if (status == "ok") {
                            onUserLoaded(jsonResponse)
                        } else {
                            showStatusError(status)
                        }
                    }
                }
            } else {
                handleRequestError(error)
            }
        }
    }

    // Returns true when the back press is handled here.
    override fun isDismissible(): Boolean {
        // With two or more child entries, back pops the top child screen and is reported as
        // handled. For example a stack of login then register pops back to login.
        return if (childFragmentManager.backStackEntryCount > 1) {
            childFragmentManager.popBackStack()
            true
        } else if (activity.getAppPreferences().isVerified) {
            if (activity.dao.salesHoursDao.queryConnectedUsers().findFirst() == null) {
                true
            } else {
                false
            }
        } else {
            false
        }
    }

    /**
     * Starts identifier login. A "sms" status opens the code entry screen seeded with the returned
     * validation_code and the identifier, while "ok" logs the user in at once with no code step.
     */
    fun requestSmsCode(identifier: String) {
        val loadingMsg = activity.getString(R.string.loading_connection)
        showLoadingDialog(loadingMsg)
        App360Api.loginWithId(identifier, activity.getAppPreferences().localId.toString()).responseString { _, _, result ->
            val (data, error) = result
            dismissProgress()
            if (error == null) {
                if (data != null) {
                    val json = JSONObject(data)
                    val jsonResponse = json.getJSONObject("response")
                    if (jsonResponse.length() != 0) {
                        val status = jsonResponse.optString("status")
                        if (status == "sms") {
                            val verificationCode = jsonResponse.optString("validation_code")
                            // The reply can arrive after the fragment is detached, when
                            // childFragmentManager would throw, so the transaction is skipped.
                            if (!isAdded) return@responseString
                            val transaction = childFragmentManager.beginTransaction()
                            transaction.setCustomAnimations(
                                R.anim.fragment_slide_left_enter,
                                R.anim.fragment_slide_left_exit,
                                R.anim.fragment_slide_right_enter,
                                R.anim.fragment_slide_right_exit
                            )
                            // This replace is not added to the back stack and skips
                            // popStackUntilSpecificFragment, unlike showChildFragment.
                            transaction.replace(
                                R.id.fragment_container,
                                ValidationCodeFragment.newInstance(verificationCode, identifier)
                            )
                            // The state may already be saved when the callback runs, so this
                            // commit avoids the IllegalStateException plain commit would throw.
                            transaction.commitAllowingStateLoss()
                        } else if (status == "ok") {
                            onUserLoaded(jsonResponse)
                        } else {
                            showStatusError(status)
                        }
                    }
                }
            } else {
                handleRequestError(error)
            }
        }
    }

    /**
     * Despite the name it calls fetchUserData, and an "ok" reply is handled exactly like a login
     * through onUserLoaded.
     */
    fun requestResetCode(identifier: String) {
        val loadingMsg = activity.getString(R.string.loading_connection)
        showLoadingDialog(loadingMsg)
        App360Api.fetchUserData(identifier, activity.getAppPreferences().localId.toString()).responseString { _, _, result ->
            val (data, error) = result
            dismissProgress()
            if (error == null) {
                if (data != null) {
                    val json = JSONObject(data)
                    val jsonResponse = json.getJSONObject("response")
                    if (jsonResponse.length() != 0) {
                        val status = jsonResponse.optString("status")
                        if (status == "ok") {
                            onUserLoaded(jsonResponse)
                        } else {
                            showStatusError(status)
                        }
                    }
                }
            } else {
                handleRequestError(error)
            }
        }
    }

    /**
     * The parameters take last name before first name, but the API receives firstName then
     * lastName. The language comes from the app preference for the current localId.
     */
    fun register(email: String, password: String, lastName: String, firstName: String) {
        val loadingMsg = activity.getString(R.string.loading_register)
        showLoadingDialog(loadingMsg)
        val lang = activity.myPreferenceManager.getLanguageForApp(activity.getAppPreferences().localId)
        App360Api.register(
            email, password, firstName, lastName,
            activity.getAppPreferences().localId.toString(), lang
        ).responseString { _, _, result ->
            dismissProgress()
            val (data, error) = result
            if (error == null) {
                if (data != null) {
                    val json = JSONObject(data)
                    val jsonResponse = json.getJSONObject("response")
                    if (jsonResponse.length() != 0) {
                        val status = jsonResponse.optString("status")
                        if (status == "ok") {
                            // The server's user_id becomes the local user id passed to saveUser.
                            val clientId = jsonResponse.optLong("user_id")
                            val dao = getAppActivity().dao
                            val userRepository = dao.salesHoursDao
                            userRepository.saveUser(
                                clientId,
                                email,
                                firstName,
                                lastName,
                                getAppActivity().getAppPreferences().localId,
                                null,
                                null,
                                {
                                    val alertmsg = MaterialDialog.Builder(getAppActivity())
                                    alertmsg.content(R.string.you_are_registered)
                                    alertmsg.iconRes(com.mirivia.theswanhotelcollection.R.drawable.ic_done_black_24dp)
                                    alertmsg.positiveText(android.R.string.ok)
                                    alertmsg.show()
                                    popFragment()
                                },
                                null
                            )
                        } else {
                            showStatusError(status)
                        }
                    }
                }
            } else {
                handleRequestError(error)
            }
        }
    }

    /**
     * Only the email goes to the server; the password is just carried forward into NameFragment
     * for the next registration step.
     */
    fun checkEmail(email: String, password: String) {
        val loadingMsg = activity.getString(R.string.loading)
        showLoadingDialog(loadingMsg)
        App360Api.checkEmailAvailability(email).responseString { _, _, result ->
            dismissProgress()
            val (data, error) = result
            if (error == null) {
                if (data != null) {
                    val json = JSONObject(data)
                    val jsonResponse = json.getJSONObject("response")
                    if (jsonResponse.length() != 0) {
                        val status = jsonResponse.optString("status")
                        // On "ok" the name screen opens without a back stack entry, after the same
                        // stack call used in showChildFragment.
                        if (status == "ok") {
                            if (!isAdded) return@responseString
                            childFragmentManager.popStackUntilSpecificFragment(
                                HomeFragment.tag,
                                false,
                                true
                            )

                            val transaction = childFragmentManager.beginTransaction()
                            transaction.setCustomAnimations(
                                R.anim.fragment_slide_left_enter,
                                R.anim.fragment_slide_left_exit,
                                R.anim.fragment_slide_right_enter,
                                R.anim.fragment_slide_right_exit
                            )
                            transaction.replace(
                                R.id.fragment_container,
                                NameFragment.newInstance(email, password)
                            )
                            transaction.commitAllowingStateLoss()
                        } else {
                            // Every non-"ok" status is reported as an existing email, whatever the
                            // server actually returned.
                            showStatusError("email_already_exists")
                        }
                    }
                }
            } else {
                handleRequestError(error)
            }
        }
    }

    /**
     * On "ok" it switches to the change-password screen without a back stack entry, then shows a
     * cancelable dialog telling the user a recovery mail was sent.
     */
    fun forgotPassword(email: String) {
        val loadingMsg = activity.getString(R.string.loading_reset_code)
        showLoadingDialog(loadingMsg)
        val localId = activity.getAppPreferences().localId.toString()
        val lang = activity.myPreferenceManager.getLanguageForApp(activity.getAppPreferences().localId)
        App360Api.recoverPassword(email, lang, localId).responseString { _, _, result ->
            dismissProgress()
            val (data, error) = result
            if (error == null) {
                if (data != null) {
                    val json = JSONObject(data)
                    val jsonResponse = json.getJSONObject("response")
                    if (jsonResponse.length() != 0) {
                        val status = jsonResponse.optString("status")
                        if (status == "ok") {
                            if (!isAdded) return@responseString
                            childFragmentManager.popStackUntilSpecificFragment(
                                HomeFragment.tag,
                                false,
                                true
                            )
                            val transaction = childFragmentManager.beginTransaction()
                            transaction.setCustomAnimations(
                                R.anim.fragment_slide_left_enter,
                                R.anim.fragment_slide_left_exit,
                                R.anim.fragment_slide_right_enter,
                                R.anim.fragment_slide_right_exit
                            )
                            transaction.replace(
                                R.id.fragment_container,
                                ChangePasswordFragment()
                            )
                            transaction.commitAllowingStateLoss()
                            val alertmsg = MaterialDialog.Builder(getAppActivity())
                            alertmsg.title(getAppActivity().getString(R.string.password_recovery))
                            alertmsg.content(getAppActivity().getString(R.string.password_recovery_mail))
                            alertmsg.cancelable(true)
                            alertmsg.positiveText(android.R.string.ok)
                            alertmsg.show()
                        } else {
                            showStatusError(status)
                        }
                    }
                }
            } else {
                handleRequestError(error)
            }
        }
    }

    /**
     * Does nothing when no dialog is held, and clearing the field stops a later call from
     * dismissing the same dialog twice.
     */
    private fun dismissProgress() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    /**
     * progress(true, 0) makes the bar indeterminate, and cancelable(false) means only
     * dismissProgress can close it, so the user cannot cancel a request from the dialog.
     */
    private fun showLoadingDialog(message: String) {
        val alertmsg = MaterialDialog.Builder(activity)
        alertmsg.content(message)
        alertmsg.progress(true, 0)
        alertmsg.cancelable(false)
        loadingDialog = alertmsg.show()
    }

    /**
     * Chooses the message from the HTTP status of the failed response; for example 404 shows
     * request_error_code_404, and any unlisted code shows request_error_code_minus1.
     */
    private fun handleRequestError(error: FuelError) {
        val alertmsg = MaterialDialog.Builder(activity)
        alertmsg.icon(errorIcon)
        alertmsg.title(R.string.error)
        alertmsg.positiveText(android.R.string.ok)
        alertmsg.content(
            when (error.response.statusCode) {
                400 -> R.string.request_error_code_400
                401 -> R.string.request_error_code_401
                403 -> R.string.request_error_code_403
                404 -> R.string.request_error_code_404
                410 -> R.string.request_error_code_410
                500 -> R.string.request_error_code_500
                503 -> R.string.request_error_code_503
                else -> R.string.request_error_code_minus1
            }
        )
        // Reuses the shared red errorIcon, so the error and status dialogs look the same.
        alertmsg.show()


    }

    /**
     * The MODE values are private and only read by onViewCreated, the link listeners and showMode;
     * TAG is public for callers that look this fragment up.
     */
    companion object {
        val TAG = "UserFragment"

        private const val MODE_LOGIN = 0
        private const val MODE_REGISTER = 1
        private const val MODE_FORGOT_PASSWORD = 2
        private const val MODE_ALREADY_CODE = 3
        private const val MODE_LOGIN_WITH_IDENTIFIER = 4

    }
}
