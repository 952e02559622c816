/*
 * Drives the account-related parts of the navigation drawer from lifecycle events. On start, it
 * watches Realm queries for the connected user and for orders, keeping the drawer header, menu
 * items and push groups in step; on stop, it detaches those listeners. On create, if a connection
 * type is set, the app is not verified and nobody is connected, a timer repeatedly offers a login
 * dialog. The account actions (account info request, account deletion, log out) show dialogs, call
 * App360Api and turn JSON status values or HTTP codes into error dialogs through shared helpers.
 * The timer and the lifecycle handlers share the dialog field, so a new login prompt appears only
 * when no earlier one is showing.
 */
package com.mirivia.app720.app

import android.content.Context
import android.graphics.PorterDuff
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent
import app.content.model.Order
import app.content.model.User
import app.data.dao.queryUserConnected
import com.mirivia.app720.ViewIds
import com.mirivia.app720.api.App360Api
import com.mirivia.app720.app.features.UserLifecycle
import com.mirivia.app720.app.features.user.UserFragment
import com.mirivia.app720.helper.OneSignalHelper
import com.mirivia.app720.util2.isEmailValid
import com.mirivia.app720.util2.onMobileOrWifiAvailable
import com.mirivia.theswanhotelcollection.R
import com.github.kittinunf.fuel.core.FuelError
import com.afollestad.materialdialogs.MaterialDialog
import io.realm.RealmResults
import org.json.JSONException
import org.json.JSONObject
import java.util.Timer
import java.util.TimerTask

class UserApp360Lifecycle(activity: AppActivity) : UserLifecycle(activity) {

    companion object {
        /**
         * Delays in milliseconds: 15000 means the first prompt comes after 15 s, and 60000 * 5 =
         * 300000 gives one prompt every 5 minutes.
         */
        private val initialDelay = 15000L
        private val period = 60000L * 5
    }

    /**
     * Cancelled when the user declines the prompt, when a user connects or on destroy; a cancelled
     * Timer cannot be rescheduled, so prompts stop for the rest of this instance.
     */
    private var timer: Timer? = null
    private var timerTask: TimerTask? = null
    /**
     * The latest login prompt, checked before a new one is shown and dismissed on stop and
     * destroy.
     */
    var dialog: MaterialDialog? = null
    /**
     * Kept so their listeners can be removed before resubscribing or on stop; Realm stops
     * notifying for results that are garbage collected, so a local variable alone would not do.
     */
    private var userResults: RealmResults<User>? = null
    private var orderResults: RealmResults<Order>? = null

    /**
     * The "response" object of a reply body. A body that is not JSON, or lacks that object, shows
     * the unknown error and gives null.
     */
    private fun responseObjectOf(data: String): JSONObject? = try {
        val jsonResponse = JSONObject(data)
        jsonResponse.getJSONObject("response")
    } catch (e: JSONException) {
        showErrorDialog(R.string.error_unknown, activity)
        null
    }

    /**
     * Shows a dialog with a red-tinted error icon and the given string resource; the !! throws if
     * the drawable cannot be loaded.
     */
    private fun showErrorDialog(message: Int, context: Context) {
        val builder = MaterialDialog.Builder(context)
        val errorDrawable = ContextCompat.getDrawable(context, R.drawable.ic_error_outline_black_24dp)!!
        errorDrawable.setColorFilter(ContextCompat.getColor(context, R.color.beauty_red), PorterDuff.Mode.SRC_ATOP)
        builder.icon(errorDrawable)
        builder.title(R.string.error)
        builder.positiveText(android.R.string.ok)
        builder.content(message)
        builder.show()
    }

    private fun showRequestError(requestError: FuelError, context: Context) {
        // Known HTTP codes get their own message; any other code, for example 502, falls to the
        // generic minus1 text.
        val code = requestError.response.statusCode
        val message = when (code) {
            400 -> R.string.request_error_code_400
            401 -> R.string.request_error_code_401
            403 -> R.string.request_error_code_403
            404 -> R.string.request_error_code_404
            410 -> R.string.request_error_code_410
            500 -> R.string.request_error_code_500
            503 -> R.string.request_error_code_503
            else -> R.string.request_error_code_minus1
        }
        showErrorDialog(message, context)
    }

    private fun showLoginError(errorCode: String, context: Context) {
        // Maps the server's "status" value to a message; an unknown value or a missing status
        // (optString then yields an empty string) shows the unknown error.
        val message = when (errorCode) {
            "id_unknown" -> R.string.user_connect_error_id_unknown
            "missing_arguments" -> R.string.fields_missing
            "email_unknown" -> R.string.email_unknown
            "bad_password" -> R.string.incorrect_password
            "email_already_exists" -> R.string.email_already_exists
            "bad_code" -> R.string.invalid_reset_code
            else -> R.string.error_unknown
        }
        showErrorDialog(message, context)
    }

    /**
     * A null user, or one no longer valid in Realm, resets the header to the logged-out state and
     * hides the delete and account-info items.
     */
    private fun updateNavHeader(user: User?) {
        if (user != null && user.isValid) {
            menuItemDrawerUserConnectDisconnect.title = activity.getString(R.string.log_out)
            imageViewHeaderUser.visibility = View.VISIBLE
            textViewHeaderUserEmail.text = user.email
            textViewHeaderUserName.text = "${user.firstName} ${user.lastName}"
            menuItemDrawerDeleteMyAccount.isVisible = true
            menuItemDrawerAskAccountInfo.isVisible = true
        } else {
            menuItemDrawerUserConnectDisconnect.title = activity.getString(R.string.log_in)
            imageViewHeaderUser.visibility = View.GONE
            textViewHeaderUserEmail.text = ""
            textViewHeaderUserName.text = ""
            menuItemDrawerDeleteMyAccount.isVisible = false
            menuItemDrawerAskAccountInfo.isVisible = false
        }
    }

    /**
     * Shows a cancelable spinner, then sends the user id, the email and the local id from
     * preferences through App360Api.requestUserData; status "ok" shows the account-info success
     * dialog, any other status the mapped login error, and a transport failure the HTTP error.
     */
    fun changeEmail(id: Long, email: String) {
        val builder = MaterialDialog.Builder(activity)
        builder.content(R.string.pleas_wait)
        builder.progress(true, 100)
        builder.cancelable(true)
        val dialog = builder.show()

        App360Api.requestUserData(id.toString(), email, activity.getAppPreferences().localId.toString())
                .responseString { _, _, result ->
                    dialog.dismiss()
                    val (data, error) = result
                    if (error == null) {
                        if (data != null) {
                            // A body that cannot be parsed has already shown an error, so the
                            // callback ends here.
                            val responseObject = responseObjectOf(data) ?: return@responseString
                            // An empty response object shows nothing: the spinner just closes.
                            if (responseObject.length() != 0) {
                                val errorCode = responseObject.optString("status")
                                if (errorCode == "ok") {
                                    val builder = MaterialDialog.Builder(activity)
                                    val doneDrawable = ContextCompat.getDrawable(activity, R.drawable.ic_done_black_24dp)!!
                                    doneDrawable.setColorFilter(ContextCompat.getColor(activity, R.color.beauty_green), PorterDuff.Mode.SRC_ATOP)
                                    builder.icon(doneDrawable)
                                    builder.title(R.string.rgpd_ask_account_info_success_title)
                                    builder.content(R.string.rgpd_ask_account_info_success_content)
                                    builder.positiveText(android.R.string.ok)
                                    builder.show()
                                } else {
                                    showLoginError(errorCode, activity)
                                }
                            }
                        }
                    } else {
                        showRequestError(error, activity)
                    }
                }
    }

    /**
     * Same request flow as changeEmail, but against App360Api.deleteUser; on "ok" the local users
     * are removed before the success dialog appears.
     */
    fun removeAccount(id: Long) {
        val builder = MaterialDialog.Builder(activity)
        builder.content(R.string.pleas_wait)
        builder.progress(true, 100)
        builder.cancelable(true)
        val dialog = builder.show()

        App360Api.deleteUser(id.toString())
                .responseString { _, _, result ->
                    dialog.dismiss()
                    val (data, error) = result
                    if (error == null) {
                        if (data != null) {
                            val responseObject = responseObjectOf(data) ?: return@responseString
                            if (responseObject.length() != 0) {
                                val errorCode = responseObject.optString("status")
                                if (errorCode == "ok") {
                                    // Emptying the local users empties the connected-user query,
                                    // so the observeUsers listener resets the header and, if the
                                    // app is verified, opens the widget screen.
                                    activity.dao.salesHoursDao.deleteAllUsers(null, null)

                                    val builder = MaterialDialog.Builder(activity)
                                    val doneDrawable = ContextCompat.getDrawable(activity, R.drawable.ic_done_black_24dp)!!
                                    doneDrawable.setColorFilter(ContextCompat.getColor(activity, R.color.beauty_green), PorterDuff.Mode.SRC_ATOP)
                                    builder.icon(doneDrawable)
                                    builder.title(R.string.rgpd_remove_user_account_success_title)
                                    builder.content(R.string.rgpd_remove_user_account_success_content)
                                    builder.positiveText(android.R.string.ok)
                                    builder.show()
                                } else {
                                    showLoginError(errorCode, activity)
                                }
                            }
                        }
                    } else {
                        showRequestError(error, activity)
                    }
                }
    }

    fun observeOrders() {
        // Drops the previous listeners so repeated starts do not stack them.
        orderResults?.removeAllChangeListeners()

        // findAllAsync runs the query in the background; the listener fires once the results load
        // and again after each change.
        val results = activity.dao.orderQueries.queryOrdersSortedById().findAllAsync()
        results.addChangeListener { orders: RealmResults<Order>, _ ->
            menuItemDrawerHistoryOrders.isVisible = orders.size > 0
        }
        orderResults = results
    }

    fun observeUsers() {
        userResults?.removeAllChangeListeners()

        val results = activity.dao.salesHoursDao.queryConnectedUsers().findAllAsync()
        results.addChangeListener { users: RealmResults<User>, _ ->
            val user = users.firstOrNull()
            // The string comparison always holds, so only isVerified decides whether a missing
            // user opens the widget screen.
            if ("normal" == "normal" && activity.getAppPreferences().isVerified) {
                if (user == null) {
                    OnClickManager.openWidgetScreen(activity)
                }
            }
            // Group ids of the connected user, or an empty list when nobody is connected, so push
            // groups follow login state.
            val userGroups = user?.groups?.map { group -> group.id }?.toMutableList() ?: emptyList()
            OneSignalHelper.updateUserGroups(userGroups)
            updateNavHeader(user)
        }
        userResults = results
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        // Closes any prompt and stops the timer; purge drops cancelled tasks from its queue.
        dialog?.dismiss()
        timer?.cancel()
        timer?.purge()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        // Binding happens on create, so the views already exist when the ON_START observers first
        // update them.
        super.bindViews()
        // Checked once per create: the prompt timer starts only for an unverified app with a
        // connection type and no connected user.
        if (activity.getAppPreferences().userConnectionType.isNotEmpty() && !activity.getAppPreferences().isVerified) {
            val user = activity.dao.salesHoursDao.queryConnectedUsers().findFirst()
            if (user == null) {
                // Periodically invite the user to log in while nobody is connected
                timerTask = object : TimerTask() {
                    override fun run() {
                        // TimerTask runs on the timer's own thread, so the Realm query and the
                        // dialog are done on the UI thread.
                        activity.onMobileOrWifiAvailable {
                            activity.runOnUiThread {
                                // Re-checked on each run, because a user may have logged in since
                                // the timer started.
                                val user1 = activity.dao.salesHoursDao.queryConnectedUsers().findFirst()
                                if (user1 == null) {
                                    val f = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
                                    // No prompt while the UserFragment already fills the fragment
                                    // container.
                                    if (f !is UserFragment) {
                                        // A new prompt is built only if none has been shown yet or
                                        // the last one is closed, so prompts never stack.
                                        if (dialog == null || dialog?.isShowing == false) {
                                            val builder = MaterialDialog.Builder(activity)
                                            builder.title(R.string.connection)
                                            builder.content(R.string.log_in_body)
                                            builder.positiveText(R.string.log_in)
                                            builder.negativeText(android.R.string.cancel)
                                            builder.onPositive { _, _ ->
                                                OnClickManager.openWidgetScreen(activity)
                                            }
                                            builder.onNegative { _, _ ->
                                                timer?.cancel()
                                                timer?.purge()
                                            }
                                            dialog = builder.show()
                                        }
                                    }
                                } else {
                                    // Once a user is connected, the timer stops and any open
                                    // prompt closes.
                                    timer?.cancel()
                                    timer?.purge()
                                    dialog?.dismiss()
                                }
                            }
                        }
                    }
                }
                val newTimer = Timer()
                // Fixed-delay scheduling: the first run comes after 15 s, and each later run 5
                // minutes after the previous one.
                newTimer.schedule(timerTask, initialDelay, period)
                timer = newTimer
            }
        }
    }

    override fun updateMenu() {
        // Works as the log in/out toggle: a connected user gets a log-out confirmation; otherwise
        // the widget screen opens.
        val user = activity.dao.realm.queryUserConnected().findFirst()
        if (user != null) {
            val builder = MaterialDialog.Builder(activity)
            builder.title(activity.getString(R.string.log_out))
            builder.content(activity.getString(R.string.log_out_body))
            builder.cancelable(true)
            builder.positiveText(activity.getString(R.string.log_out))
            builder.negativeText(activity.getString(android.R.string.cancel))
            builder.onPositive { _, _ ->
                activity.dao.salesHoursDao.deleteAllUsers({
                    if (activity.getAppPreferences().isVerified) {
                        OnClickManager.openWidgetScreen(activity)
                    }
                }, null)
                activity.closeDrawer()
            }
            builder.show()
        } else {
            OnClickManager.openWidgetScreen(activity)
            activity.closeDrawer()
        }
    }

    override fun onUserConnected() {
        // Asks for the account information by email: the field is pre-filled with the user's
        // email, and a valid address calls changeEmail and closes the drawer, while invalid input
        // does nothing.
        val user = activity.dao.salesHoursDao.queryConnectedUsers().findFirst()
        if (user != null) {
            val builder = MaterialDialog.Builder(activity)
            builder.title(R.string.rgpd_ask_account_info_title)
            builder.content(R.string.rgpd_ask_account_info_content)
            builder.negativeText(android.R.string.cancel)
            // Empty hint, current email as pre-filled text.
            builder.input("", user.email) { _, input ->
                if (input != null) {
                    val emailInput = input.toString()
                    if (emailInput.isEmailValid) {
                        changeEmail(user.id, input.toString())
                        activity.findViewById<DrawerLayout>(ViewIds.drawerLayout).closeDrawer(GravityCompat.START)
                    }
                }
            }
            builder.positiveText(R.string.ask)
            builder.show()
        }
    }

    override fun onAccountDeleted() {
    }

    override fun onUserDisconnected() {
    }

    override fun refresh() {
        // Confirms account deletion for the connected user, then calls removeAccount and closes
        // the drawer; with no user it does nothing.
        val user = activity.dao.salesHoursDao.queryConnectedUsers().findFirst()

        if (user != null) {
            val builder = MaterialDialog.Builder(activity)
            builder.title(R.string.rgpd_remove_user_account_title)
            builder.content(R.string.rgpd_remove_user_account_content)
            builder.negativeText(android.R.string.cancel)
            builder.positiveText(R.string.delete)
            builder.onPositive { _, _ ->
                removeAccount(user.id)
                activity.findViewById<DrawerLayout>(ViewIds.drawerLayout).closeDrawer(GravityCompat.START)
            }
            builder.show()
        }
    }

    override fun onUserLogout() {
        // Opens the orders screen and closes the drawer.
        OnClickManager.openOrders(activity)
        activity.findViewById<DrawerLayout>(ViewIds.drawerLayout).closeDrawer(GravityCompat.START)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun start() {
        // Subscribes again on each start, since stop removed the listeners.
        observeUsers()
        observeOrders()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stop() {
        // Closes the prompt and detaches the listeners so nothing updates the drawer while
        // stopped; start recreates them.
        dialog?.dismiss()
        userResults?.removeAllChangeListeners()
        orderResults?.removeAllChangeListeners()
    }
}
