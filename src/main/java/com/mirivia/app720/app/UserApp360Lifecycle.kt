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
import com.mirivia.app720.util2.ContextUtils
import com.mirivia.app720.util2.StringUtils
import com.mirivia.theswanhotelcollection.R
import com.github.kittinunf.fuel.core.FuelError
import d.a.a.f_2
import io.realm.RealmResults
import org.json.JSONObject
import java.util.Timer
import java.util.TimerTask

/**
 * Binds the user's login state to the activity lifecycle: drawer header and menu items, the
 * order-history entry, and a repeating login invitation.
 */
class UserApp360Lifecycle(activity: AppActivity) : UserLifecycle(activity) {

    companion object {
        /**
         * The first invitation comes 15000 ms (15 s) after creation; later ones repeat every 60000
         * × 5 = 300000 ms (5 minutes).
         */
        private val initialDelay = 15000L
        private val period = 60000L * 5
    }

    private var timer: Timer? = null
    private var timerTask: TimerTask? = null
    /**
     * Holds the current login invitation so the timer never stacks a second one while it is
     * showing; stop and destroy dismiss it.
     */
    var dialog: f_2? = null
    private var userResults: RealmResults<User>? = null
    private var orderResults: RealmResults<Order>? = null

    private fun showErrorDialog(message: Int, context: Context) {
        val builder = f_2.e_2(context)
        val errorDrawable = ContextCompat.getDrawable(context, R.drawable.ic_error_outline_black_24dp)!!
        errorDrawable.setColorFilter(ContextCompat.getColor(context, R.color.beauty_red), PorterDuff.Mode.SRC_ATOP)
        builder.h(errorDrawable)
        builder.C(R.string.error)
        builder.x(android.R.string.ok)
        builder.d(message)
        builder.B()
    }

    private fun showRequestError(requestError: FuelError, context: Context) {
        // Only the listed status codes get their own message; any other code falls back to the
        // minus1 message.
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
        // errorCode is the server's "status" string; optString gives "" when it is absent, which
        // falls to error_unknown.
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
     * A null user and a user who is not connected are treated alike; email and name are cleared so
     * an earlier user's details do not stay in the header.
     */
    private fun updateNavHeader(user: User?) {
        if (user != null && user.isConnected) {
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

    fun changeEmail(id: Long, email: String) {
        val builder = f_2.e_2(activity)
        builder.d(R.string.pleas_wait)
        builder.z(true, 100)
        builder.b(true)
        val dialog = builder.B()

        App360Api.requestUserData(id.toString(), email, activity.appPreferences.userId.toString())
                .responseString { _, _, result ->
                    dialog.dismiss()
                    // The wait dialog is already dismissed here, so it closes on success, on a
                    // server status and on a transport error alike.
                    val (data, error) = result
                    if (error == null) {
                        if (data != null) {
                            // A body that is not JSON, or lacks a "response" object, throws
                            // JSONException inside this callback.
                            val jsonResponse = JSONObject(data)
                            val responseObject = jsonResponse.getJSONObject("response")
                            // A null body or an empty response object shows nothing at all.
                            if (responseObject.length() != 0) {
                                val errorCode = responseObject.optString("status")
                                if (errorCode == "ok") {
                                    val builder = f_2.e_2(activity)
                                    val doneDrawable = ContextCompat.getDrawable(activity, R.drawable.ic_done_black_24dp)!!
                                    doneDrawable.setColorFilter(ContextCompat.getColor(activity, R.color.beauty_green), PorterDuff.Mode.SRC_ATOP)
                                    builder.h(doneDrawable)
                                    builder.C(R.string.rgpd_ask_account_info_success_title)
                                    builder.d(R.string.rgpd_ask_account_info_success_content)
                                    builder.x(android.R.string.ok)
                                    builder.B()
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

    fun removeAccount(id: Long) {
        val builder = f_2.e_2(activity)
        builder.d(R.string.pleas_wait)
        builder.z(true, 100)
        builder.b(true)
        val dialog = builder.B()

        App360Api.deleteUser(id.toString())
                .responseString { _, _, result ->
                    dialog.dismiss()
                    val (data, error) = result
                    if (error == null) {
                        if (data != null) {
                            val jsonResponse = JSONObject(data)
                            val responseObject = jsonResponse.getJSONObject("response")
                            if (responseObject.length() != 0) {
                                val errorCode = responseObject.optString("status")
                                if (errorCode == "ok") {
                                    // Deleting the local users fires the observeUsers listener
                                    // while it is attached, which resets the drawer header.
                                    activity.dao.userDao.deleteAll(null, null)

                                    val builder = f_2.e_2(activity)
                                    val doneDrawable = ContextCompat.getDrawable(activity, R.drawable.ic_done_black_24dp)!!
                                    doneDrawable.setColorFilter(ContextCompat.getColor(activity, R.color.beauty_green), PorterDuff.Mode.SRC_ATOP)
                                    builder.h(doneDrawable)
                                    builder.C(R.string.rgpd_remove_user_account_success_title)
                                    builder.d(R.string.rgpd_remove_user_account_success_content)
                                    builder.x(android.R.string.ok)
                                    builder.B()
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
        // Drops listeners from an earlier call so repeated starts do not stack listeners on old
        // results.
        orderResults?.removeAllChangeListeners()

        // The async query loads off the UI thread; the listener fires once it loads and again on
        // every later change.
        val results = activity.dao.orderDao.query().findAllAsync()
        results.addChangeListener { orders: RealmResults<Order>, _ ->
            menuItemDrawerHistoryOrders.isVisible = orders.size > 0
        }
        orderResults = results
    }

    fun observeUsers() {
        userResults?.removeAllChangeListeners()

        val results = activity.dao.userDao.query().findAllAsync()
        results.addChangeListener { users: RealmResults<User>, _ ->
            val user = users.firstOrNull()
            if ("normal" == "normal" && activity.appPreferences.isLoginMandatory()) {
                if (user == null) {
                    OnClickManager.openWidgetScreen(activity)
                }
            }
            // With no user, an empty list is passed to OneSignalHelper.
            val userGroups = user?.groups?.map { group -> group.name }?.toMutableList() ?: emptyList()
            OneSignalHelper.updateUserGroups(userGroups)
            updateNavHeader(user)
        }
        userResults = results
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        // Cancelling the Timer ends its background thread, which would otherwise keep firing after
        // the activity is gone; purge drops the cancelled task.
        dialog?.dismiss()
        timer?.cancel()
        timer?.purge()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        // Views must be bound before observers or the timer touch the menu and header fields.
        super.bindViews()
        // Runs only when login is optional; when login is mandatory, observeUsers opens the widget
        // screen instead.
        if (activity.appPreferences.isLoginEnabled() && !activity.appPreferences.isLoginMandatory()) {
            val user = activity.dao.userDao.query().findFirst()
            if (user == null) {
                // Periodically invite the user to log in while nobody is connected
                timerTask = object : TimerTask() {
                    // Runs on the Timer's own thread, so the Realm query and all UI work are moved
                    // onto the UI thread.
                    override fun run() {
                        ContextUtils.runWhenMobileOrWifiAvailable(activity) {
                            activity.runOnUiThread {
                                // Queried again because someone may have logged in since
                                // scheduling; once a user exists the timer stops for good and an
                                // open invitation is dismissed.
                                val user1 = activity.dao.userDao.query().findFirst()
                                if (user1 == null) {
                                    val f = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
                                    // No invitation while UserFragment already fills the fragment
                                    // container.
                                    if (f !is UserFragment) {
                                        // At most one invitation at a time: a new one only when
                                        // none exists or the last is no longer showing.
                                        if (dialog == null || dialog?.isShowing == false) {
                                            val builder = f_2.e_2(activity)
                                            builder.C(R.string.connection)
                                            builder.d(R.string.log_in_body)
                                            builder.x(R.string.log_in)
                                            builder.q(android.R.string.cancel)
                                            builder.w { _, _ ->
                                                OnClickManager.openWidgetScreen(activity)
                                            }
                                            // This handler cancels the timer, so no further
                                            // invitations come until the next onCreate schedules a
                                            // new one.
                                            builder.v { _, _ ->
                                                timer?.cancel()
                                                timer?.purge()
                                            }
                                            dialog = builder.B()
                                        }
                                    }
                                } else {
                                    timer?.cancel()
                                    timer?.purge()
                                    dialog?.dismiss()
                                }
                            }
                        }
                    }
                }
                // The reference is kept so destroy and the task itself can cancel it.
                val newTimer = Timer()
                newTimer.schedule(timerTask, initialDelay, period)
                timer = newTimer
            }
        }
    }

    override fun updateMenu() {
        // With a connected user this asks to log out; otherwise it opens the widget screen.
        val user = queryUserConnected(activity.dao.realm).findFirst()
        if (user != null) {
            val builder = f_2.e_2(activity)
            builder.D(activity.getString(R.string.log_out))
            builder.f(activity.getString(R.string.log_out_body))
            builder.b(true)
            builder.y(activity.getString(R.string.log_out))
            builder.r(activity.getString(android.R.string.cancel))
            builder.w { _, _ ->
                activity.dao.userDao.deleteAll({
                    if (activity.appPreferences.isLoginMandatory()) {
                        OnClickManager.openWidgetScreen(activity)
                    }
                }, null)
                // Closes the drawer at once, without waiting for the deletion to finish.
                activity.closeDrawer()
            }
            builder.B()
        } else {
            OnClickManager.openWidgetScreen(activity)
            activity.closeDrawer()
        }
    }

    override fun onUserConnected() {
        val user = activity.dao.userDao.query().findFirst()
        if (user != null) {
            val builder = f_2.e_2(activity)
            builder.C(R.string.rgpd_ask_account_info_title)
            builder.d(R.string.rgpd_ask_account_info_content)
            builder.q(android.R.string.cancel)
            builder.j("", user.email) { _, input ->
                if (input != null) {
                    val emailInput = input.toString()
                    // An invalid address sends nothing and shows no message.
                    if (StringUtils.isEmailValid(emailInput)) {
                        changeEmail(user.id, input.toString())
                        activity.findView<DrawerLayout>(ViewIds.drawerLayout).closeDrawer(GravityCompat.START)
                    }
                }
            }
            builder.x(R.string.ask)
            builder.B()
        }
    }

    override fun onAccountDeleted() {
    }

    override fun onUserDisconnected() {
    }

    override fun refresh() {
        // Offers account deletion for the first stored user; with no user nothing is shown.
        val user = activity.dao.userDao.query().findFirst()

        if (user != null) {
            val builder = f_2.e_2(activity)
            builder.C(R.string.rgpd_remove_user_account_title)
            builder.d(R.string.rgpd_remove_user_account_content)
            builder.q(android.R.string.cancel)
            builder.x(R.string.delete)
            builder.w { _, _ ->
                removeAccount(user.id)
                activity.findView<DrawerLayout>(ViewIds.drawerLayout).closeDrawer(GravityCompat.START)
            }
            builder.B()
        }
    }

    override fun onUserLogout() {
        OnClickManager.openStart(activity)
        activity.findView<DrawerLayout>(ViewIds.drawerLayout).closeDrawer(GravityCompat.START)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun start() {
        // Observers are attached on start and removed on stop, so views update only between the
        // two.
        observeUsers()
        observeOrders()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stop() {
        dialog?.dismiss()
        userResults?.removeAllChangeListeners()
        orderResults?.removeAllChangeListeners()
    }
}
