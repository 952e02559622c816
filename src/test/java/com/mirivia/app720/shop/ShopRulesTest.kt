/*
 * Tests for the shop rules that decide whether an order can go ahead, on top of the ShopBase
 * steps. They cover a closed shop combined with catalogue mode, the e-mail check that runs before
 * an order, and how failed order requests are reported. Each test publishes today's opening hours
 * on the test server before startApp(), because the cart reads those hours when it is shown. The
 * last test changes what the server publishes between attempts and then checks that nothing was
 * ordered and the cart is unchanged.
 */
package com.mirivia.app720.shop

import android.view.View
import app.content.model.CartItem
import app.content.model.User
import com.afollestad.materialdialogs.DialogAction
import com.mirivia.app720.app.features.address.PaymentFragment
import com.mirivia.app720.app.features.address.ScheduleCartFragment
import com.mirivia.app720.app.features.address.ShippingsFragment
import com.mirivia.theswanhotelcollection.R
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.text.DateFormatSymbols
import java.util.Calendar

class ShopRulesTest : ShopBase() {

    @Test
    fun closedShopAndCatalogueModeHideTheOrderButtonAndTheLabelOpensTheHours() {
        // Closed today, which gives the cart its closed notice.
        hoursToday(open = false)
        // Turns on catalogue mode for the app before it starts.
        server.publishApp("""{"payments_catalog_mode": 1}""")
        val app = startApp()
        app.cartWithBoatTicket()
        val cart = app.screen()
        assertTrue(cart.texts().containsAll(listOf("Orders are closed now. See the opening hours", "Orders are paid in the app or on pick-up.")))
        // GONE, not just disabled, so the order button takes up no space.
        assertEquals(View.GONE, cart.findViewById<View>(R.id.buttonCommand).visibility)

        // The closed notice doubles as a link to the opening-hours screen.
        cart.click(R.id.textViewBasketClosed)
        assertTrue(app.top() is ScheduleCartFragment)
        val days = app.screen().findViewById<RecyclerView>(R.id.recyclerViewScheduleBasket)
        // The weekdays array is indexed by the Calendar day constants, so this gives today's name
        // in the device locale.
        val todayName = DateFormatSymbols().weekdays[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)]
        // Rows start at Monday, so day number today maps to row today - 1: Monday (1) is row 0,
        // Sunday (7) is row 6.
        assertEquals(listOf(todayName, "Closed"), days.row(today - 1).texts())
    }

    @Test
    fun orderButtonAsksForAValidEmailAndKeepsIt() {
        hoursToday(open = true)
        val app = startApp()
        app.cartWithBoatTicket()
        app.screen().click(R.id.buttonCommand)
        // The first order press asks the user to log in, and the positive button leads to the
        // log-in form.
        dialog().press(DialogAction.POSITIVE)
        app.logIn()
        // The stored e-mail has no @, so the next order press has to ask for a new one.
        realm { r -> r.executeTransaction { it.where(User::class.java).findFirst()!!.email = "ann.member" } }

        app.screen().click(R.id.buttonCommand)
        // The dialog asks for an e-mail, and this value fails the check.
        dialog().inputEditText!!.setText("ann at example")
        dialog().press(DialogAction.POSITIVE)
        // A rejected address gives an error dialog whose first text is the message.
        assertEquals("Invalid e-mail address", dialogTexts().first())
        dialog().dismiss()
        app.screen().click(R.id.buttonCommand)
        dialog().inputEditText!!.setText("ann@example.com")
        dialog().press(DialogAction.POSITIVE)
        // An accepted address is saved on the user record, replacing the invalid one.
        assertEquals("ann@example.com", realm { it.where(User::class.java).findFirst()!!.email })

        // With a valid e-mail stored, the order goes straight to the delivery modes and no dialog
        // appears.
        app.screen().click(R.id.buttonCommand)
        assertTrue(app.top() is ShippingsFragment)
    }

    @Test
    fun refusedOrdersAndNetworkErrorsShowTheirDialogsAndKeepTheCart() {
        hoursToday(open = true)
        val app = startApp()
        app.cartWithBoatTicket()
        app.orderAndLogIn()
        app.chooseShipping("Harbour shop")
        val payment = app.screen()
        payment.click(R.id.linearLayoutPaymentRemoval)

        // Presses the order button and waits for a showing dialog that contains text, because the
        // reply arrives off the main thread, then closes it for the next attempt.
        fun orderShows(text: String) {
            payment.click(R.id.buttonCommand)
            waitUntil(text) { ShadowDialog.getLatestDialog()?.isShowing == true && text in dialogTexts() }
            dialog().dismiss()
        }
        // The next removal order gets HTTP 503, which the app reports as a connection problem.
        server.failNext("/api/order/removal", 503)
        orderShows("The server cannot be reached. Check your connection.")
        // An HTTP 200 whose body has status refused is treated as an unknown error.
        server.failNext("/api/order/removal", 200, """{"response": {"status": "refused"}}""")
        orderShows(app.getString(R.string.error_unknown))
        // The backend no longer takes payment on pick-up there, then no longer offers the shop at all
        server.publish("shippings", """{"id": 2, "label": "Harbour shop", "delivery_mode": 0, "payment_removal_enabled": 0, "payment_app_enabled": 1}""")
        // With pick-up payment now disabled for that shop, the order attempt fails with this
        // message.
        orderShows("The order failed. Please try again.")
        server.unpublish("shippings", "2")
        // Once the shop itself is no longer published, the order is reported as missing fields.
        orderShows("Some fields are missing.")

        // All four attempts reached the server, one request each.
        assertEquals(4, server.received("/api/order/removal").size)
        // None of them produced an order on the backend.
        assertTrue(server.accounts.allOrders().isEmpty())
        // The cart still holds the boat ticket after every failure.
        assertEquals(1L, realm { it.where(CartItem::class.java).count() })
        // The payment screen stays on top with its order button enabled, so the user can try
        // again.
        assertTrue(app.top() is PaymentFragment && payment.findViewById<View>(R.id.buttonCommand).isEnabled)
    }
}
