/*
 * Exercises the account screens of the main activity against the test server's account store. Each
 * test starts the app and opens the user fragment from the drawer. It types into the fragment's
 * fields through the helpers at the bottom, then waits for the resulting dialog and closes it with
 * OK, as a user would. Checks cover the requests and accounts the server recorded, and the User,
 * group and Order objects stored in Realm. The helpers always use the newest UserFragment and the
 * newest showing dialog, because each step of a flow replaces the screen.
 */
package com.mirivia.app720.user

import android.view.View
import android.widget.EditText
import app.content.model.Order
import app.content.model.User
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.navigation.NavigationView
import com.mirivia.app720.AppTest
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.features.orders.OrdersFragment
import com.mirivia.app720.app.features.user.UserFragment
import com.mirivia.theswanhotelcollection.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The user account: log in, identifier and SMS code, sign up, password, account menu. */
class UserAccountTest : AppTest() {

    @Test
    fun logInWithEmailAndPasswordKeepsTheUserWithGroupsAndOrders() {
        // The account must already exist in the server's store; the !! fails the test otherwise.
        val member = server.accounts.userByEmail("member@example.com")!!
        // The order is created on the server before the app starts, so the device can only learn
        // of it through the account data received at login.
        val order = addOrder(member.id, "Harbour mug")
        val app = startApp()

        app.openLogin()
        logIn(app, "member@example.com", "harbour1")
        waitForDialog(app.getString(R.string.you_are_connected))

        // The typed password is sent as a request parameter.
        assertEquals("harbour1", server.received("/api/user/login").single().params["password"])
        realm {
            val user = it.where(User::class.java).findFirst()!!
            assertEquals(listOf("Ann", "Member", "member@example.com"), listOf(user.firstName, user.lastName, user.email))
            assertEquals(listOf("members"), user.groups.map { g -> g.id })
            // Exactly the server-side order ends up stored on the device.
            assertEquals(listOf(order.id), it.where(Order::class.java).findAll().map { o -> o.id })
        }
        // A successful login leaves the user fragment.
        assertTrue(app.topFragment() !is UserFragment)
        // The drawer header shows the full name and the email from the stored account.
        assertEquals(listOf("Ann Member", "member@example.com"), app.drawerHeader())
    }

    @Test
    fun loginFormAndServerRefuseBadCredentials() {
        val app = startApp()
        app.openLogin()

        logIn(app, "member@example", "harbour1")
        // An address without a top-level part is refused by the form itself.
        assertEquals(app.getString(R.string.invalid_email), app.field(R.id.editTextEmail).error)
        logIn(app, "member@example.com", "short")
        assertEquals(app.getString(R.string.invalid_minimum_6_characters), app.field(R.id.editTextPassword).error)
        // Neither form error sends a login request.
        assertEquals(0, server.received("/api/user/login").size)

        // A wrong password and an unknown address are told apart by the server's reply, and
        // neither stores a user.
        logIn(app, "member@example.com", "harbour2")
        waitForDialog(app.getString(R.string.incorrect_password))
        logIn(app, "nobody@example.com", "harbour1")
        waitForDialog(app.getString(R.string.email_unknown))
        realm { assertEquals(0, it.where(User::class.java).count()) }
    }

    @Test
    fun emailOutsideTheAllowedDomainsIsRefusedBeforeAnyCall() {
        // Publishing user_connection_domains limits accounts to that domain; an account inside it
        // is added for the last step.
        server.publishApp("""{"user_connection_domains": ["harbour.example"]}""")
        server.accounts.addUser("skipper@harbour.example", "anchor99", "Sam", "Skipper", emptyList(), null)
        val app = startApp()
        app.openLogin()
        // The refusal text has the allowed domain formatted into it.
        val badEmail = app.getString(R.string.user_connection_domains_bad_email, "harbour.example")

        logIn(app, "member@example.com", "harbour1")
        waitForDialog(badEmail)
        // The domain check runs before the login call.
        assertEquals(0, server.received("/api/user/login").size)

        app.userFragment().requireView().findViewById<View>(R.id.textViewLinkRegister).performClick()
        idle()
        signUp(app, "new@example.com", "newpass1", "newpass1")
        waitForDialog(badEmail)
        // Sign-up is refused before the availability check too.
        assertEquals(0, server.received("/api/user/availability").size)

        app.userFragment().requireView().findViewById<View>(R.id.textViewLinkLogin).performClick()
        idle()
        logIn(app, "skipper@harbour.example", "anchor99")
        // An address in the allowed domain logs in normally.
        waitForDialog(app.getString(R.string.you_are_connected))
    }

    @Test
    fun logInWithIdentifierThenSmsCode() {
        val app = startApp()
        app.openLogin()
        app.userFragment().requireView().findViewById<View>(R.id.textViewLinkLoginWithIdentifier).performClick()
        idle()
        // Switches to the identifier flow, which sends the identifier first and asks for a code on
        // the next screen.
        app.field(R.id.editTextUserIdentifier).setText("M-1001")
        app.click(R.id.buttonSubmit)
        waitUntil("the code screen") { app.userFragment().view?.findViewById<View>(R.id.buttonValidateCode) != null }

        app.field(R.id.editTextValidationCode).setText("000000")
        app.click(R.id.buttonValidateCode)
        // This code is refused with a field error, and no /api/user/data request is sent.
        assertNotNull(app.field(R.id.editTextValidationCode).error)
        assertEquals(0, server.received("/api/user/data").size)

        // The code the server generated for this identifier is used; the next data call is failed
        // with 503 to show its error text.
        app.field(R.id.editTextValidationCode).setText(server.smsCode("M-1001"))
        server.failNext("/api/user/data", 503)
        app.click(R.id.buttonValidateCode)
        waitForDialog(app.getString(R.string.request_error_code_503))
        // A second tap retries with the same code and succeeds.
        app.click(R.id.buttonValidateCode)
        waitForDialog(app.getString(R.string.you_are_connected))
        // Both calls carried the identifier, so the retry resent the same request.
        assertEquals(listOf("M-1001", "M-1001"), server.received("/api/user/data").map { it.params["id"] })
        // The identifier's account, found by its email, is stored on the device.
        realm { assertEquals("member@example.com", it.where(User::class.java).findFirst()!!.email) }
    }

    @Test
    fun signUpChecksTheEmailThenAsksTheNames() {
        val app = startApp()
        app.openLogin()
        app.userFragment().requireView().findViewById<View>(R.id.textViewLinkRegister).performClick()
        idle()

        signUp(app, "member@example.com", "newpass1", "newpass1")
        // An address the server already has is refused at the availability check.
        waitForDialog(app.getString(R.string.email_already_exists))

        signUp(app, "new@example.com", "newpass1", "newpass1")
        // A free address moves on to the names screen.
        waitUntil("the names screen") { app.userFragment().view?.findViewById<View>(R.id.editTextFirstName) != null }
        app.field(R.id.editTextFirstName).setText("Nina")
        app.field(R.id.editTextLastName).setText("Newcomer")
        app.click(R.id.buttonSubmit)
        waitForDialog(app.getString(R.string.you_are_registered))
        val created = server.accounts.userByEmail("new@example.com")!!
        // The server account is built from the names typed in and the password from the first
        // screen.
        assertEquals(listOf("Nina", "Newcomer", "newpass1"), listOf(created.firstName, created.lastName, created.password))
        realm { assertEquals("new@example.com", it.where(User::class.java).findFirst()!!.email) }

        // Taken by someone else between the availability check and the register call
        logOut(app)
        app.openLogin()
        app.userFragment().requireView().findViewById<View>(R.id.textViewLinkRegister).performClick()
        idle()
        signUp(app, "late@example.com", "newpass1", "newpass1")
        waitUntil("the names screen") { app.userFragment().view?.findViewById<View>(R.id.editTextFirstName) != null }
        // Added on the server after the availability check passed, so the register call finds the
        // address taken.
        server.accounts.addUser("late@example.com", "other123", "Lou", "Early", emptyList(), null)
        app.field(R.id.editTextFirstName).setText("Leo")
        app.field(R.id.editTextLastName).setText("Late")
        app.click(R.id.buttonSubmit)
        waitForDialog(app.getString(R.string.email_already_exists))
        // The refused registration stores nothing; the earlier user was logged out above.
        realm { assertEquals(0, it.where(User::class.java).count()) }
    }

    @Test
    fun forgotPasswordThenChangeItWithTheCode() {
        val app = startApp()
        app.openLogin()
        app.userFragment().requireView().findViewById<View>(R.id.textViewLinkForgotPassword).performClick()
        idle()
        app.field(R.id.editTextEmail).setText("nobody@example.com")
        app.click(R.id.buttonSubmit)
        // The recovery request for an unknown address is refused.
        waitForDialog(app.getString(R.string.email_unknown))
        app.field(R.id.editTextEmail).setText("member@example.com")
        app.click(R.id.buttonSubmit)
        waitForDialog(app.getString(R.string.password_recovery_mail))
        // After the recovery mail, the fragment switches to the screen that asks for the
        // activation code.
        waitUntil("the change screen") { app.userFragment().view?.findViewById<View>(R.id.editTextCodeActivation) != null }
        // The code the server issued for this address.
        val code = server.verificationCode("member@example.com")!!

        changePassword(app, code, "seaside1", "seaside2")
        // Mismatched passwords are refused by the form before any request.
        assertEquals(app.getString(R.string.password_not_identical), app.field(R.id.editTextPassword2).error)
        assertEquals(0, server.received("/api/user/change_password").size)

        // Picks a code that surely differs from the issued one: 4321 when the issued code is 1234,
        // otherwise 1234; for example, an issued 5678 gives 1234.
        changePassword(app, if (code == "1234") "4321" else "1234", "seaside1", "seaside1")
        waitForDialog(app.getString(R.string.invalid_reset_code))

        changePassword(app, code, "seaside1", "seaside1")
        waitForDialog(app.getString(R.string.password_changed))
        // The server keeps the new password, and the device keeps the user logged in afterwards.
        assertEquals("seaside1", server.accounts.userByEmail("member@example.com")!!.password)
        realm { assertEquals("member@example.com", it.where(User::class.java).findFirst()!!.email) }
    }

    @Test
    fun accountMenuShowsTheUserAndRunsItsActions() {
        val member = server.accounts.userByEmail("member@example.com")!!
        val order = addOrder(member.id, "Harbour mug")
        val app = startApp()
        app.openLogin()
        logIn(app, "member@example.com", "harbour1")
        waitForDialog(app.getString(R.string.you_are_connected))
        // The menu is kept so the visibility and titles of its items can be checked later.
        val menu = app.findViewById<NavigationView>(R.id.navigationView).menu

        // Orders history
        waitUntil("the orders entry") { menu.findItem(R.id.menu_orders_history).isVisible }
        app.drawer(R.id.menu_orders_history)
        assertTrue(app.topFragment() is OrdersFragment)
        // The order appears under its number, formatted through command_x.
        assertTrue(app.shownTexts().contains(app.getString(R.string.command_x, order.id)))

        // Request my data: a reply that is not JSON shows an error
        server.failNext("/api/user/request_data", 200, "<html>Busy</html>")
        // The confirmation is accepted, and the HTML reply then ends in the generic error.
        app.drawer(R.id.menu_ask_account_info)
        press(DialogAction.POSITIVE)
        waitForDialog(app.getString(R.string.error_unknown))

        // Request my data: the e-mail is asked, prefilled with the user's
        app.drawer(R.id.menu_ask_account_info)
        // The second request opens an input dialog, the newest one showing.
        val ask = ShadowDialog.getShownDialogs().last { it.isShowing } as MaterialDialog
        assertEquals("member@example.com", ask.inputEditText!!.text.toString())
        ask.getActionButton(DialogAction.POSITIVE).performClick()
        waitForDialog(app.getString(R.string.rgpd_ask_account_info_success_content))
        // The server recorded exactly one data request, for this user.
        assertEquals(listOf(member.id), server.accounts.dataRequests())

        // Log out asks first; cancel keeps the user, confirm drops it
        app.drawer(R.id.menu_user)
        // Logging out asks for confirmation first.
        assertTrue(dialogTexts().contains(app.getString(R.string.log_out_body)))
        press(DialogAction.NEGATIVE)
        // Cancelling keeps the stored user.
        realm { assertEquals(1, it.where(User::class.java).count()) }
        logOut(app)
        waitUntil("the header to clear") { app.drawerHeader().isEmpty() }
        // With nobody logged in, the user entry reads as log in again.
        assertEquals(app.getString(R.string.log_in), menu.findItem(R.id.menu_user).title)

        // Delete my account
        app.openLogin()
        logIn(app, "member@example.com", "harbour1")
        waitForDialog(app.getString(R.string.you_are_connected))
        app.drawer(R.id.menu_delete_my_account)
        press(DialogAction.POSITIVE)
        waitForDialog(app.getString(R.string.rgpd_remove_user_account_success_content))
        // The server account is removed at once; the local user is cleared afterwards, hence the
        // wait below.
        assertNull(server.accounts.user(member.id))
        waitUntil("the user to go") { realm { it.where(User::class.java).count() == 0L } }
    }

    @Test
    fun loginInvitationOpensTheLoginScreen() {
        val app = startApp()
        // The invitation appears on its own after the start, so the wait gets a limit of 30.
        waitUntil("the invitation", 30) { dialogTexts().contains(app.getString(R.string.log_in_body)) }
        press(DialogAction.POSITIVE)
        idle()
        assertTrue(app.topFragment() is UserFragment)
    }

    @Test
    fun mandatoryLoginScreenCannotBeLeftWithoutAUser() {
        // With verified set to 1, the login screen is forced on start and back cannot leave it.
        server.publishApp("""{"verified": 1}""")
        val app = startApp()
        waitUntil("the login screen") { app.topFragment() is UserFragment }
        app.onBackPressed()
        idle()
        assertTrue(app.topFragment() is UserFragment)

        // A login with the visitor account releases the screen.
        logIn(app, "visitor@example.com", "visitor1")
        waitForDialog(app.getString(R.string.you_are_connected))
        assertTrue(app.topFragment() !is UserFragment)
    }

    // A tall screen, so that the whole category grid is laid out
    @Test
    @Config(qualifiers = "w411dp-h2000dp")
    fun membersOnlyContentComesWithTheMemberAndGoesOnLogout() {
        val app = startApp()
        // Without a user, the members' section is hidden and the message count reads 4.
        assertFalse(app.shownTexts().contains("Members' corner"))
        assertTrue(app.shownTexts().contains("4 new messages"))

        app.openLogin()
        logIn(app, "member@example.com", "harbour1")
        // The member's content both adds the section and changes the count to 5.
        waitUntil("members' content") { app.shownTexts().containsAll(listOf("Members' corner", "5 new messages")) }

        logOut(app)
        // Logging out restores both the hidden section and the count of 4.
        waitUntil("members' content to go") { !app.shownTexts().contains("Members' corner") && app.shownTexts().contains("4 new messages") }
    }

    // What the device kept is replaced by what /user/data says now (groups changed, an order placed since)
    @Test
    fun userDataRefreshBringsOrdersAndGroupsUpToDate() {
        val member = server.accounts.userByEmail("member@example.com")!!
        val first = addOrder(member.id, "Harbour mug")
        val app = startApp()
        app.openLogin()
        logIn(app, "member@example.com", "harbour1")
        waitForDialog(app.getString(R.string.you_are_connected))
        logOut(app)

        // The account's groups are changed and a second order is added while the device has no
        // user, so only the next login can bring them.
        member.groups.clear()
        member.groups += "crew"
        val second = addOrder(member.id, "Lighthouse print")
        app.openLogin()
        app.userFragment().requireView().findViewById<View>(R.id.textViewLinkLoginWithIdentifier).performClick()
        idle()
        app.field(R.id.editTextUserIdentifier).setText("M-1001")
        app.click(R.id.buttonSubmit)
        waitUntil("the code screen") { app.userFragment().view?.findViewById<View>(R.id.buttonValidateCode) != null }
        app.field(R.id.editTextValidationCode).setText(server.smsCode("M-1001"))
        app.click(R.id.buttonValidateCode)
        waitForDialog(app.getString(R.string.you_are_connected))

        realm {
            // The stored groups are replaced by the new ones, not merged with them.
            assertEquals(listOf("crew"), it.where(User::class.java).findFirst()!!.groups.map { g -> g.id })
            // Sorted so the check does not depend on the order Realm returns the orders in.
            assertEquals(listOf(first.id, second.id), it.where(Order::class.java).findAll().map { o -> o.id }.sorted())
        }
    }

    // Helpers: what a user does on these screens

    private fun AppActivity.drawer(item: Int) {
        // performIdentifierAction runs the item's handler as a tap would; idle then lets the
        // resulting work run.
        findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(item, 0)
        idle()
    }

    private fun AppActivity.openLogin() {
        // With no user, this entry opens the login screen; with a user, it asks to log out, as
        // logOut relies on.
        drawer(R.id.menu_user)
        assertTrue(topFragment() is UserFragment)
    }

    private fun logOut(app: AppActivity) {
        app.drawer(R.id.menu_user)
        press(DialogAction.POSITIVE)
        // Removing the user from Realm may finish after the dialog closes, so the helper waits for
        // it.
        waitUntil("the user to go") { realm { it.where(User::class.java).count() == 0L } }
    }

    private fun AppActivity.userFragment(): UserFragment =
            supportFragmentManager.fragments.filterIsInstance<UserFragment>().last()

    /**
     * Every field lookup goes through the newest user fragment, so it follows the screen changes
     * after each step.
     */
    private fun AppActivity.field(id: Int): EditText = userFragment().requireView().findViewById(id)

    private fun AppActivity.click(id: Int) {
        userFragment().requireView().findViewById<View>(id).performClick()
        idle()
    }

    private fun AppActivity.drawerHeader(): List<String> =
            findViewById<NavigationView>(R.id.navigationView).getHeaderView(0).texts()

    private fun logIn(app: AppActivity, email: String, password: String) {
        app.field(R.id.editTextEmail).setText(email)
        app.field(R.id.editTextPassword).setText(password)
        app.click(R.id.buttonSubmit)
    }

    private fun signUp(app: AppActivity, email: String, password: String, password2: String) {
        app.field(R.id.editTextEmail).setText(email)
        app.field(R.id.editTextPassword).setText(password)
        app.field(R.id.editTextPassword2).setText(password2)
        app.click(R.id.buttonSubmit)
    }

    private fun changePassword(app: AppActivity, code: String, password: String, password2: String) {
        // The email is always the seeded member's, since only that account gets the code.
        app.field(R.id.editTextEmail).setText("member@example.com")
        app.field(R.id.editTextCodeActivation).setText(code)
        app.field(R.id.editTextPassword).setText(password)
        app.field(R.id.editTextPassword2).setText(password2)
        app.click(R.id.buttonSubmit)
    }

    /** The texts of the dialogs on screen. */
    private fun dialogTexts(): List<String> =
            ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { it.window!!.decorView.texts() }

    /** Waits for a dialog saying [text], then closes it with its OK button as the user would. */
    private fun waitForDialog(text: String) {
        // A lambda, so the search runs again on each call and the dialog closed after the wait is
        // the one on screen at that moment.
        val dialog = { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.window!!.decorView.texts().contains(text) } }
        try {
            waitUntil("a dialog saying \"$text\"") { dialog() != null }
        } catch (e: AssertionError) {
            // The failure lists the texts of every dialog on screen, to show what appeared
            // instead.
            throw AssertionError("${e.message}; dialogs show ${dialogTexts()}")
        }
        (dialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        idle()
    }

    /**
     * Acts on the newest dialog still showing; last() fails if there is none.
     */
    private fun press(action: DialogAction) {
        (ShadowDialog.getShownDialogs().last { it.isShowing } as MaterialDialog).getActionButton(action).performClick()
        idle()
    }

    /**
     * Creates a server-side order with one item of quantity 1 and total 8.5, stamped in seconds;
     * tests compare against the returned order's id. The other arguments are fixed values passed
     * as they stand.
     */
    private fun addOrder(userId: Long, title: String) = server.accounts.addOrder(userId, server.content.appId, "removal",
            JSONArray().put(JSONObject().put("title", title).put("quantity", 1).put("total", 8.5)), 8.5, 0.0, 0.0, "1", "",
            JSONObject(), "received", System.currentTimeMillis() / 1000)
}
