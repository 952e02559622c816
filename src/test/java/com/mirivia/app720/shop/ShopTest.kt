/*
 * Tests for the shop flow: the product panel, the cart, delivery modes, the address form, both
 * payment modes and the order history. ShopBase provides the shared steps, which run on the top
 * fragment and wait with settle(): a short sleep so background work can finish, then a main-looper
 * idle. The usual order is hoursToday, then startApp, then cartWithBoatTicket, then orderAndLogIn,
 * then chooseShipping, which brings each test to the screen it checks. Results are checked on
 * screen and, where it matters, in Realm or in the requests the test server received.
 */
package com.mirivia.app720.shop

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.content.model.CartItem
import app.content.model.Order
import app.content.model.User
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.navigation.NavigationView
import com.mirivia.app720.AppTest
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.OnClickManager
import com.mirivia.app720.app.features.address.AddressPaymentFragment
import com.mirivia.app720.app.features.address.CartFragment
import com.mirivia.app720.app.features.address.PaymentFragment
import com.mirivia.app720.app.features.address.ShippingsFragment
import com.mirivia.app720.app.features.orders.OrderFragment
import com.mirivia.app720.app.features.orders.OrdersFragment
import com.mirivia.app720.app.features.sheet.SheetFragment
import com.mirivia.app720.app.features.webview.WebViewFragment
import com.mirivia.theswanhotelcollection.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar

/** Steps of the shop the tests share: opening hours for today, the cart filled from the shop's list, log in, dialogs. */
abstract class ShopBase : AppTest() {
    /** Today as the opening hours count it (Monday 1 … Sunday 7). */
    val today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1).let { if (it == 0) 7 else it }

    /** Publishes today's opening hours: open all day, or closed. */
    fun hoursToday(open: Boolean) = server.publish("sales_hours", """{"day": $today, "open": ${if (open) 1 else 0}}""")

    /**
     * MaterialDialogs are shown as Android dialogs, so the latest one Robolectric tracked is cast
     * back to read its buttons and fields.
     */
    fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog
    /**
     * Reads every text in the dialog's window, title and content included, in view order.
     */
    fun dialogTexts(): List<String> = dialog().window!!.decorView.texts()
    /**
     * Presses one of the dialog's action buttons and waits for what the press triggers.
     */
    fun MaterialDialog.press(action: DialogAction) { getActionButton(action).performClick(); settle() }

    /**
     * The sleep lets work off the main thread finish and post its results; the idle then runs
     * those results on the main looper.
     */
    fun settle() { Thread.sleep(300); idle() }
    fun AppActivity.screen(): View = topFragment()!!.requireView()
    fun AppActivity.top(): Fragment = topFragment()!!
    /**
     * Clicks a child by its id and settles; used for buttons that have no text to tap.
     */
    fun View.click(id: Int) { findViewById<View>(id).performClick(); settle() }
    /**
     * A RecyclerView only creates rows once laid out, so it is measured and laid out at a fixed
     * 1080 by 4000 before a child is taken. Child i matches adapter position i only while every
     * row fits from the top.
     */
    fun RecyclerView.row(i: Int): View { measure(0, 0); layout(0, 0, 1080, 4000); return getChildAt(i) }

    /**
     * Every view in the tree with this id, parents before children, so the repeated ids of list
     * rows come out in screen order.
     */
    fun views(v: View, id: Int): List<View> = (if (v.id == id) listOf(v) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it), id) } else emptyList())

    /** Taps the cart button of a product in the shop's list (category 13: caramels, T-shirt, boat ticket). */
    fun AppActivity.tapListCart(index: Int) {
        // Opens category 13 only when the list is not already on top, so several adds can come
        // from the same list.
        if (top().javaClass.simpleName != "SheetsFragment") { OnClickManager.openCategoryById(this, "13"); settle() }
        // The index counts the visible cart buttons in tree order: 0 for caramels, 1 for the
        // T-shirt, 2 for the boat ticket.
        views(screen(), R.id.imageViewSheetListingCartPlus)[index].performClick()
        settle()
    }

    /** Picks, in a product panel, the named option of each variation row in turn. */
    fun AppActivity.choose(panel: Fragment, vararg options: String) {
        // One row per variation; options[i] is picked in row i.
        val rows = panel.requireView().findViewById<LinearLayout>(R.id.linearlayoutDeclinaisons)
        options.forEachIndexed { i, option ->
            rows.getChildAt(i).performClick(); settle()
            // The picker dialog is a child of the panel's parent when the panel sits inside a
            // sheet, and belongs to the activity when the panel was opened from the list.
            val picker = (panel.parentFragment?.childFragmentManager ?: supportFragmentManager)
                    .findFragmentByTag("SheetVariationType") as DialogFragment
            // Each option row is laid out with row() and the first whose texts contain the option
            // is clicked.
            val list = picker.requireView().findViewById<RecyclerView>(R.id.recyclerViewOptions)
            (0 until list.adapter!!.itemCount).map { list.row(it) }.first { option in it.texts() }.performClick()
            settle()
        }
    }

    /** One boat ticket in the cart from the list, and the cart opened from the added dialog. */
    fun AppActivity.cartWithBoatTicket() {
        // The boat ticket needs no options, so tapping its cart button adds it directly and shows
        // the added dialog.
        tapListCart(2)
        // The added dialog's positive button opens the cart.
        dialog().press(DialogAction.POSITIVE)
    }

    /** Logs in as the demo member on the log-in form on screen. */
    fun AppActivity.logIn() {
        findViewById<EditText>(R.id.editTextEmail).setText("member@example.com")
        findViewById<EditText>(R.id.editTextPassword).setText("harbour1")
        findViewById<Button>(R.id.buttonSubmit).performClick()
        // Log-in finishes when the user record is stored in Realm; up to 15 is allowed for the
        // round trip to the test server.
        waitUntil("the user", 15) { realm { it.where(User::class.java).count() == 1L } }
        settle()
    }

    /** From the cart: order, log in when asked, order again: the delivery modes. */
    fun AppActivity.orderAndLogIn() {
        // The first press asks for log-in; the dialog's positive button opens the form.
        screen().click(R.id.buttonCommand)
        dialog().press(DialogAction.POSITIVE)
        logIn()
        // Once logged in, pressing order again opens the delivery modes.
        screen().click(R.id.buttonCommand)
    }

    /** On the delivery modes: taps the row with this label and continues. */
    fun AppActivity.chooseShipping(label: String) {
        // The row is found by its label text.
        var row = views(screen(), R.id.textViewShippingLabel).first { (it as android.widget.TextView).text == label }
        // Climbs from the label up to the row that sits directly inside one of the two mode lists,
        // because the whole row handles the click.
        while ((row.parent as View).id != R.id.linearLayoutDeliveryMode && (row.parent as View).id != R.id.linearLayoutPointsOfRemoval) row = row.parent as View
        row.performClick(); settle()
        // Continues with the chosen mode to the next step.
        screen().click(R.id.buttonCommand)
    }
}

/**
 * The shop flow from choosing a product to the order history, with each step checked on screen and
 * in the stored data.
 */
class ShopTest : ShopBase() {

    @Test
    fun productPanelAsksForMissingOptionsThenAddsTheChosenVariant() {
        hoursToday(open = true)
        val app = startApp()
        // Opens product 121 as a sheet, whose product panel is a child fragment of that sheet.
        OnClickManager.openSheet(app, "121", null); settle()
        // Found through the sheet's child fragment manager, not the activity's.
        val panel = app.top().childFragmentManager.findFragmentByTag("ProductFragment")!!
        panel.requireView().click(R.id.buttonActionAddBasket)
        // Adding with no options chosen names every missing variation.
        assertTrue(dialogTexts().contains("Please choose the size and colour."))
        dialog().dismiss()

        // Size in the first variation row, colour in the second.
        app.choose(panel, "XL", "White")
        panel.requireView().click(R.id.imageViewQuantityPlus)
        // The plus button raises the quantity to 2, and the panel shows the chosen options, the
        // quantity and the total.
        assertTrue(panel.requireView().texts().containsAll(listOf("XL", "White", "2", "43.00 €")))
        panel.requireView().click(R.id.buttonActionAddBasket)
        // The cart item is written in the background, so the test waits for it in Realm.
        waitUntil("the cart item") { realm { it.where(CartItem::class.java).count() == 1L } }
        settle()
        realm {
            val item = it.where(CartItem::class.java).findFirst()!!
            assertEquals("121" to 2, item.sheetId to item.quantity)
            // One chosen option id per variation row, in row order.
            assertEquals(listOf(13L, 22L), item.options.map { o -> o.productVariationOptionId })
        }
        // The confirmation counts units, here two, and is not a count of lines.
        assertEquals("2 items added", dialogTexts().first())
        dialog().press(DialogAction.POSITIVE)
        assertTrue(app.top() is CartFragment)
    }

    @Test
    fun cartChangesQuantitiesAsksBeforeRemovingTheLastAndEmpties() {
        val app = startApp()
        app.tapListCart(1)
        // Opened from the list, the panel is a DialogFragment of the activity rather than a child
        // of a sheet.
        val panel = app.supportFragmentManager.findFragmentByTag("ProductFragment") as DialogFragment
        app.choose(panel, "S", "Navy")
        panel.requireView().click(R.id.buttonActionAddBasket)
        // The panel closes after the add, and the item has to be stored as well.
        waitUntil("the T-shirt") { !panel.isAdded && realm { it.where(CartItem::class.java).count() == 1L } }
        // The negative button stays on the list, so the next add happens without reopening it.
        dialog().press(DialogAction.NEGATIVE)
        app.cartWithBoatTicket()

        val cart = app.screen()
        val items = cart.findViewById<RecyclerView>(R.id.recyclerViewCartItems)
        assertTrue(cart.texts().containsAll(listOf("Harbour T-shirt", "Size : S\nColour : Navy", "Boat trip ticket", "Subtotal", "30.00 €")))
        // Row 1 is the boat ticket, second after the T-shirt.
        items.row(1).click(R.id.imageViewPlus)
        // At 12.00 each, two tickets make 24.00; with the 18.00 T-shirt the subtotal goes from
        // 30.00 to 42.00.
        assertTrue(items.row(1).texts().containsAll(listOf("12.00 €", "24.00 €", "2")) && "42.00 €" in cart.texts())
        items.row(1).click(R.id.imageViewMin)
        assertTrue("30.00 €" in cart.texts())
        // Going below one asks for confirmation before the item is removed.
        items.row(1).click(R.id.imageViewMin)
        // The second text, after the title, is the question.
        assertEquals("Remove this item from your basket?", dialogTexts()[1])
        // Refusing keeps the item at quantity one.
        dialog().press(DialogAction.NEGATIVE)
        items.row(1).click(R.id.imageViewMin)
        // Confirming removes the line, which leaves only the T-shirt, product 121.
        dialog().press(DialogAction.POSITIVE)
        assertEquals(listOf("121"), realm { r -> r.where(CartItem::class.java).findAll().map { it.sheetId } })
        assertTrue("18.00 €" in cart.texts() && "Boat trip ticket" !in cart.texts())

        cart.click(R.id.more)
        // The more menu opens a popup window, which Robolectric's application shadow tracks as the
        // latest one.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.click(R.id.textViewEmptyBasket)
        assertEquals(0L, realm { it.where(CartItem::class.java).count() })
        assertTrue("Your basket is empty." in cart.texts())
    }

    @Test
    fun deliveryModesShowCostsFreeThresholdsAndTheChoice() {
        hoursToday(open = true)
        val app = startApp()
        app.cartWithBoatTicket()
        app.orderAndLogIn()
        // Ordering after log-in lands on the delivery modes.
        assertTrue(app.top() is ShippingsFragment)
        val modes = app.screen()
        assertTrue(modes.texts().containsAll(listOf("Home delivery", "5.00 €", "Harbour shop", "2 Quay Street, Harbour Town", "Market stall")))
        // Continuing without a choice shows a dialog.
        modes.click(R.id.buttonCommand)
        assertTrue(dialogTexts().contains("Please choose a delivery mode."))
        dialog().dismiss()

        // Child 1 of the list is the home-delivery row.
        val delivery = modes.findViewById<LinearLayout>(R.id.linearLayoutDeliveryMode).getChildAt(1)
        delivery.performClick(); settle()
        // The 12.00 ticket plus 5.00 delivery gives 17.00.
        assertTrue("17.00 €" in modes.texts())
        // More in the cart than the free threshold (50): delivery becomes free
        app.dao.cartItemRepository.addToCart("122", 4, listOf(), null, null); settle()
        // The rows are rebuilt when the cart changes, so the row is looked up again.
        val redrawn = modes.findViewById<LinearLayout>(R.id.linearLayoutDeliveryMode).getChildAt(1)
        // The cart is now 12.00 + 4 × 12.00 = 60.00, over the threshold of 50, so the row shows
        // Free in place of its cost.
        assertEquals(listOf("Home delivery", "Delivered in two to three days.", "Free"), redrawn.texts())
        redrawn.performClick(); settle()
        // With free delivery the total equals the cart, 60.00.
        assertTrue("60.00 €" in modes.texts())
        modes.click(R.id.buttonCommand)
        assertTrue(app.top() is AddressPaymentFragment)
    }

    @Test
    fun deliveryAddressIsFilledFromTheUserRequiredAndKept() {
        hoursToday(open = true)
        val app = startApp()
        app.cartWithBoatTicket()
        app.orderAndLogIn()
        app.chooseShipping("Home delivery")
        val form = app.screen()
        // The name fields are filled from the logged-in user.
        assertEquals("Member", form.findViewById<EditText>(R.id.textInputEditTextLastName).text.toString())
        assertEquals("Ann", form.findViewById<EditText>(R.id.textInputEditTextFirstName).text.toString())
        // Street, postcode, locality and phone are still empty, so continuing is refused.
        form.click(R.id.buttonContinue)
        assertTrue(dialogTexts().contains("Please fill in all the required fields to continue."))
        dialog().dismiss()
        assertTrue(app.top() is AddressPaymentFragment)

        form.findViewById<EditText>(R.id.textInputEditTextStreet).setText("5 Pier Road")
        form.findViewById<EditText>(R.id.textInputEditTextPostalCode).setText("HT1 2AB")
        form.findViewById<EditText>(R.id.textInputEditTextLocality).setText("Harbour Town")
        form.findViewById<EditText>(R.id.textInputEditTextPhone).setText("0123456789")
        form.click(R.id.textViewCountry)
        // The country dialog is a list; its selection is set to France's index and confirmed with
        // the positive button.
        dialog().selectedIndex = dialog().items!!.indexOf("France")
        dialog().press(DialogAction.POSITIVE)
        // With the switch on, continuing also saves the address on the user record.
        form.findViewById<SwitchCompat>(R.id.switchSaveInformations).isChecked = true
        form.click(R.id.buttonContinue)

        // Each field comes back from the user record in the order it was typed.
        assertEquals(listOf("5 Pier Road", "HT1 2AB", "Harbour Town", "France", "0123456789"),
                realm { it.where(User::class.java).findFirst()!!.let { u -> listOf(u.street, u.postalCode, u.locality, u.country, u.phoneNumber) } })
        assertTrue(app.top() is PaymentFragment)
        // The amounts asserted add up as the 12.00 ticket plus 5.00 delivery plus the 1.50 shown
        // for paying in the app, making 18.50.
        assertTrue(app.screen().texts().containsAll(listOf("Pay in the app", "+1.50 €", "18.50 €", "Pay")))
    }

    @Test
    fun pickUpPaymentNeedsTheNotesThenSendsTheOrderAndThanks() {
        hoursToday(open = true)
        val app = startApp()
        app.cartWithBoatTicket()
        app.orderAndLogIn()
        app.chooseShipping("Market stall")
        val payment = app.screen()
        // The market stall needs notes before the order can go.
        payment.click(R.id.buttonCommand)
        assertTrue(dialogTexts().contains("Please complete the notes."))
        dialog().dismiss()
        payment.findViewById<EditText>(R.id.editTextNotes).setText("Saturday morning")
        payment.click(R.id.buttonCommand)
        // The order is sent off the main thread, so the test waits for the thank-you dialog.
        waitUntil("the thanks") { ShadowDialog.getLatestDialog()?.isShowing == true && "Thank you for your order." in dialogTexts() }

        // Exactly one removal order reached the server; its form parameters are checked.
        val sent = server.received("/api/order/removal").single().params
        // The parameters sent are the stall's shipping id, the notes, the removal payment type and
        // a total of 12.0 for one ticket.
        assertEquals(listOf("3", "Saturday morning", "removal", "12.0"), listOf(sent["shipping_id"], sent["note"], sent["payment_type"], sent["total"]))
        // The items parameter is a JSON array whose first entry carries the unit price.
        assertEquals(12.0, JSONArray(sent["items"]).getJSONObject(0).getDouble("price"), 0.0)
        assertEquals(0L, realm { it.where(CartItem::class.java).count() })
    }

    @Test
    fun inAppPaymentOpensThePaymentPageWhoseReturnCompletesTheOrder() {
        hoursToday(open = true)
        val app = startApp()
        app.cartWithBoatTicket()
        app.orderAndLogIn()
        app.chooseShipping("Harbour shop")
        val payment = app.screen()
        payment.click(R.id.buttonCommand)
        assertTrue(dialogTexts().contains("Please choose a payment mode."))
        dialog().dismiss()
        payment.click(R.id.linearLayoutPaymentApp)
        payment.click(R.id.buttonCommand)
        // Paying in the app opens the backend's payment page in the web view.
        waitUntil("the payment page") { app.topFragment() is WebViewFragment }
        // Exactly one pay request was sent, marked as an in-app payment.
        assertEquals("in_app", server.received("/api/order/pay").single().params["payment_type"])

        // The user pays on the backend's page; the web view then finishes on its return page
        val web = app.screen().findViewById<android.webkit.WebView>(R.id.myWebView)
        // Loads the payment page's confirm URL directly, standing for the user's payment on that
        // page.
        val pay = URL(shadowOf(web).lastLoadedUrl + "/confirm").openConnection() as HttpURLConnection
        pay.inputStream.use { it.readBytes() }
        // The WebView loads nothing under Robolectric, so its client is told by hand that the
        // confirm page finished; that call completes the order.
        shadowOf(web).webViewClient.onPageFinished(web, pay.url.toString()); settle()
        assertTrue("Thank you for your order." in dialogTexts())
        assertEquals(0L, realm { it.where(CartItem::class.java).count() })
        // The backend now holds one order, marked paid.
        assertEquals("paid", server.accounts.allOrders().single().state)
    }

    @Test
    fun orderHistoryListsTheOrdersOfTheBackendAndShowsOne() {
        // One order line with a single variation, in the JSON shape the backend returns.
        val items = JSONArray().put(JSONObject().put("title", "Harbour T-shirt").put("quantity", 2).put("total", 43.0)
                .put("variations", JSONArray().put(JSONObject().put("title", "Size: XL").put("price", 2))))
        // The order is seeded on the backend before the app starts, so the log-in below brings it
        // into Realm.
        server.accounts.addOrder(1, server.content.appId, "removal", items, 43.0, 0.0, 0.0, "2", "", JSONObject(), "received",
                System.currentTimeMillis() / 1000)
        val app = startApp()
        // The user entry in the drawer opens the log-in form that logIn() fills.
        app.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.menu_user, 0); settle()
        app.logIn()
        // The orders are fetched after log-in, in the background.
        waitUntil("the order") { realm { it.where(Order::class.java).count() == 1L } }
        OnClickManager.openReservationForm(app); settle()
        app.screen().click(R.id.buttonOrdersHistory)

        assertTrue(app.top() is OrdersFragment)
        // Row 0 is the only order; its number and total are shown.
        val row = app.screen().findViewById<RecyclerView>(R.id.recyclerViewOrders).row(0)
        assertTrue(row.texts().containsAll(listOf("Order #1001", "43.00 €")))
        row.performClick(); settle()
        assertTrue(app.top() is OrderFragment)
        // The detail shows the line, its variation, the payment mode and the total.
        assertTrue(app.screen().texts().containsAll(listOf("Order #1001", "Harbour T-shirt", "Size: XL", "Pay on pick-up", "43.00 €")))

        // The list, left for another screen, is left alone when the orders change
        app.onBackPressed(); settle()
        // Another sheet is opened after leaving the order screens.
        OnClickManager.openSheet(app, "101", null); settle()
        // Changing the stored order while the orders list is not showing must not take the user
        // back to it.
        realm { r -> r.executeTransaction { r.where(Order::class.java).findFirst()!!.paymentMethod = "card" } }; settle()
        // The sheet is still on top after the change.
        assertTrue(app.top() is SheetFragment)
    }
}
