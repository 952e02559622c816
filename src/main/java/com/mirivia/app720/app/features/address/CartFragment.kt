package com.mirivia.app720.app.features.address

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.content.model.BusinessProfile
import app.content.model.CartItem
import app.content.model.OpeningHours
import app.content.model.User
import app.download.filterCartItemsByGroups
import app.download.queryAppPreference
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.OnClickManager
import com.mirivia.app720.helper.CartTotalHelper
import com.mirivia.app720.helper.PriceFormatter
import com.mirivia.app720.helper.RealmHelper
import com.mirivia.app720.helper.UiStyleHelper
import com.mirivia.app720.util.ColorParser
import com.mirivia.app720.util.divider.DividerItemDecoration
import com.mirivia.app720.util2.ContextUtils
import com.mirivia.app720.util2.StringUtils
import com.mirivia.theswanhotelcollection.R
import d.a.a.f_2
import io.realm.j0
import java.util.Timer
import java.util.TimerTask

class CartFragment : Fragment() {

    private val NAME = "CartFragment"
    private lateinit var activity: AppActivity
    private var preference: BusinessProfile? = null
    private var cartItemsResult: j0<CartItem>? = null
    private var paymentResult: j0<User>? = null
    private var orderResult: j0<OpeningHours>? = null
    private var refreshTimer: Timer? = null
    private var refreshTask: TimerTask? = null
    private var appMode: Int = 0
    /**
     * With the basket not open, shows the closed label and hides the order button. Otherwise it
     * hides the label and shows the button only outside multi-language mode and when the
     * group-filtered cart is not empty.
     */
    private fun updateBasketVisibility() {
        // basketClosed holds the result of isBasketOpen(), so the first branch below runs when the
        // basket is not open.
        val basketClosed = isBasketOpen()
        // requireView() throws IllegalStateException when the fragment has no view, for example
        // when a timer tick arrives after the view is gone, so any failure here ends the update
        // quietly.
        try {
            if (requireView().findViewById<TextView>(ViewIds.textViewBasketClosed) == null)
                return
        }
        catch (_: java.lang.Exception) {
            return
        }
        
        if (!basketClosed) {
            if (requireView().findViewById<TextView>(ViewIds.textViewBasketClosed) != null) {
                // Index 2 of compoundDrawables is the right-hand drawable (left, top, right,
                // bottom), tinted white here.
                val d = (requireView().findViewById<TextView>(ViewIds.textViewBasketClosed)).compoundDrawables[2]
                if (d!=null)
                    d.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
            }
            if (requireView().findViewById<TextView>(ViewIds.textViewBasketClosed)!=null) {
                (requireView().findViewById<TextView>(ViewIds.textViewBasketClosed)).visibility =
                    View.VISIBLE
            }
            if (requireView().findViewById<Button>(ViewIds.buttonCommand)!=null) {
                (requireView().findViewById<Button>(ViewIds.buttonCommand)).visibility =
                    View.GONE
            }
        } else {
            if (requireView().findViewById<TextView>(ViewIds.textViewBasketClosed) != null) {
                (requireView().findViewById<TextView>(ViewIds.textViewBasketClosed)).visibility =
                    View.GONE
            }
            if (activity.appPreferences.isMultiLanguage) {
                if (requireView().findViewById<Button>(ViewIds.buttonCommand)!=null) {
                    (requireView().findViewById<Button>(ViewIds.buttonCommand)).visibility = View.GONE
                }
            }
            else {
                // If these checks fail, the order button keeps whatever visibility it already had.
                if (cartItemsResult != null && cartItemsResult!!.p() && cartItemsResult!!.l()) {
                    val basketItems = filterCartItemsByGroups(cartItemsResult!!)
                    if (basketItems.isEmpty()) {
                        if (requireView().findViewById<Button>(ViewIds.buttonCommand)!=null) {
                            (requireView().findViewById<Button>(ViewIds.buttonCommand)).visibility =
                                View.GONE
                        }
                    } else {
                        if (requireView().findViewById<Button>(ViewIds.buttonCommand)!=null) {
                            (requireView().findViewById<Button>(ViewIds.buttonCommand)).visibility =
                                View.VISIBLE
                        }
                    }
                }
            }
        }
    }

    private fun observePreference() {
        preference?.qa()
        val appPreference = queryAppPreference(activity.dao.realm).y()
        appPreference.ia { preference, changeSet ->
            if (changeSet == null || changeSet.a("paymentsCatalogMode") || changeSet.a("paymentsCatalogModeNotice")) {
                // Here the branch depends on isMultiLanguage. That case shows the catalog notice
                // and hides the order button, and the other hands off to the basket-visibility
                // rules.
                if (preference.isMultiLanguage) {
                    (requireView().findViewById<TextView>(ViewIds.textViewCatalog)).text =
                        preference.paymentsCatalogModeNotice
                    (requireView().findViewById<TextView>(ViewIds.textViewCatalog)).visibility = View.VISIBLE
                    (requireView().findViewById<Button>(ViewIds.buttonCommand)).visibility = View.GONE
                }
                else {
                    (requireView().findViewById<TextView>(ViewIds.textViewCatalog)).visibility = View.GONE
                    updateBasketVisibility()
                }
            }
        }
        // Kept so onPause and the next call reach this same object.
        preference = appPreference
    }

    /**
     * An empty filtered cart shows the placeholder and hides the total and the order button.
     * Otherwise the subtotal is shown, and the button follows multi-language mode and opening
     * hours.
     */
    private fun loadCartItems() {
        cartItemsResult?.w()
        cartItemsResult = activity.dao.cartItemDao.getActiveAndAllowed().w()
        cartItemsResult?.q { items, _ ->
            val basketItems = filterCartItemsByGroups(items)
            if (basketItems.isEmpty()) {
                (requireView().findViewById<LinearLayout>(ViewIds.linearlayoutEmptyContent)).visibility = View.VISIBLE
                (requireView().findViewById<LinearLayout>(ViewIds.linearLayoutTotal)).visibility = View.GONE
                (requireView().findViewById<Button>(ViewIds.buttonCommand)).visibility = View.GONE
            }
            else {
                (requireView().findViewById<LinearLayout>(ViewIds.linearlayoutEmptyContent)).visibility = View.GONE

                // The subtotal covers only items that pass filterCartItemsByGroups, matching the
                // list shown.
                val total = CartTotalHelper.instance.getSubtotal(basketItems)
                val priceLabel = PriceFormatter.formatPrice(activity, total, true, false, false)
                (requireView().findViewById<TextView>(ViewIds.textViewTotal)).text = priceLabel
                (requireView().findViewById<LinearLayout>(ViewIds.linearLayoutTotal)).visibility = View.VISIBLE
                if (activity.appPreferences.isMultiLanguage) {
                    (requireView().findViewById<Button>(ViewIds.buttonCommand)).visibility = View.GONE
                }
                else {
                    if (isBasketOpen()) {
                        (requireView().findViewById<Button>(ViewIds.buttonCommand)).visibility = View.VISIBLE
                    } else {
                        (requireView().findViewById<Button>(ViewIds.buttonCommand)).visibility = View.GONE
                    }
                }
            }
            (requireView().findViewById<RecyclerView>(ViewIds.recyclerViewCartItems))?.let {
                // The adapter gets the filtered list in both branches, so an empty cart also
                // clears its rows.
                val adapter = it.adapter
                if (adapter != null && adapter is BasketAdapter) {
                    adapter.setItems(basketItems)
                }
            }
        }
    }

    private fun observeBasketChanges() {
        orderResult?.w()
        orderResult = activity.dao.realm.L0(OpeningHours::class.java).w()
        orderResult?.q { _, _ ->
            updateBasketVisibility()
        }
    }

    private val refreshPeriodMs = 60000L
    private val initialDelayMs = 5000L

    /**
     * Called on every onResume with a new Timer. onPause cancels it, so only one timer runs while
     * the fragment is resumed.
     */
    private fun startRefreshTimer() {
        // Schedule periodic UI refresh
        refreshTask = object : TimerTask() {
            override fun run() {
                // TimerTask.run executes on the Timer's own thread, and views may only be touched
                // on the UI thread.
                activity.runOnUiThread {
                   updateBasketVisibility()
                }
            }
        }
        refreshTimer = Timer()
        // First run after 5000 ms, then every 60000 ms with fixed delay. This catches
        // opening-hours changes that come from the clock alone, with no data change.
        refreshTimer?.schedule(refreshTask, initialDelayMs, refreshPeriodMs)
    }

    /**
     * Any change in the user query result reloads the cart list and total.
     */
    private fun observeOrderStatus() {
        cartItemsResult?.w()
        paymentResult?.w()
        paymentResult = activity.dao.salesHoursDao.queryUser().w()
        paymentResult?.q { _, _ ->
            loadCartItems()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The view may not exist yet when the hint arrives. The null check keeps
        // updateBasketVisibility from reaching requireView() without one.
        if (isVisibleToUser) {
                if (view?.findViewById<TextView>(ViewIds.textViewBasketClosed)!=null) {
                    updateBasketVisibility()
                }
        }
    }

    override fun onResume() {
        super.onResume()
        // Only a top-level instance sets the toolbar title. When nested, the parent owns the
        // toolbar.
        if (this.parentFragment == null) {
            val title = activity.findViewById<TextView>(ViewIds.textViewToolbarTitle)
            title.text = this.getString(R.string.cart)
        }
        observePreference()
        observeOrderStatus()
        observeBasketChanges()
        // Paired with the cancel in onPause.
        startRefreshTimer()
    }

    override fun onPause() {
        preference?.qa()
        paymentResult?.w()
        cartItemsResult?.w()
        orderResult?.w()
        refreshTimer?.cancel()
        refreshTimer?.purge()
        super.onPause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val background = ContextCompat.getColor(activity, R.color.action_button_green)
        val corners = UiStyleHelper.createCornerRadii(true, true, ContextUtils.convertDpToPixel(activity, 5f).toFloat())
        (view.findViewById<Button>(ViewIds.buttonCommand)).let {
            UiStyleHelper.applyBackground(it, background, false, corners, ContextUtils.convertDpToPixel(activity, 1f))
        }
        
        val cartItemsAdapter = BasketAdapter(activity)
        (view.findViewById<RecyclerView>(ViewIds.recyclerViewCartItems)).adapter =
            cartItemsAdapter

        view.findViewById<RecyclerView>(ViewIds.recyclerViewCartItems)
            .addItemDecoration(DividerItemDecoration(cartItemsAdapter))

        // appMode holds the color parsed from preferences in onCreate and is passed as the history
        // button's background.
        val appMode = this.appMode
        (view.findViewById<Button>(ViewIds.buttonOrdersHistory)).let {
            val corners = UiStyleHelper.createCornerRadii(true, true, ContextUtils.convertDpToPixel(activity, 5f).toFloat())
            UiStyleHelper.applyBackground(it, appMode, false, corners, ContextUtils.convertDpToPixel(activity, 1f))
        }


        if (this.parentFragment != null) {
            c.h.k.t.t0(view.findViewById<RecyclerView>(ViewIds.recyclerViewCartItems), false)
        }
        (view.findViewById<Button>(ViewIds.buttonOrdersHistory)).setOnClickListener {
            // Order history opens only with a user and at least one order. Otherwise a toast says
            // which of the two is missing.
            val payment = activity.dao.salesHoursDao.queryUser().x()
            if (payment != null) {
                val number = activity.dao.orderDao.count()
                if (number > 0) {
                    OnClickManager.instance.openStart(activity)
                }
                else {
                    Toast.makeText(
                    activity, activity.getString(
                        R.string.no_order_registered
                    ), Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                Toast.makeText(
                    activity, activity.getString(
                        R.string.not_connected_to_see_orders
                    ), Toast.LENGTH_SHORT
                ).show()
            }
        }
        
        (view.findViewById<TextView>(ViewIds.textViewBasketClosed)).setOnClickListener {
            OnClickManager.instance.openSecondaryFragment(activity)
        }

        (view.findViewById<LinearLayout>(ViewIds.more)).setOnClickListener {
            showOptionsPopup(it)
        }

        (view.findViewById<Button>(ViewIds.buttonCommand)).setOnClickListener {
            // Does nothing in multi-language mode, when closed, or when the filtered cart is
            // empty. With no user it offers login. With a user lacking a valid email it asks for
            // one first.
            if (!activity.appPreferences.isMultiLanguage) {
                // Opening hours are checked again at tap time because the button's visibility can
                // lag by up to one refresh period.
                if (activity.dao.openingHoursDao.isOpenNow()) {
                        val cartItems =
                            activity.dao.cartItemDao.getActiveAndAllowed().v()
                        val basketItems = filterCartItemsByGroups(cartItems)
                        if (basketItems.isNotEmpty()) {
                            val user = activity.dao.salesHoursDao.queryUser().x()
                            if (user != null) {
                                if (StringUtils.isEmailValid(user.email)) {
                                    OnClickManager.instance.openOrders(activity)
                                } else {
                                    // The id is captured now so the dialog callback updates this
                                    // same user.
                                    val referenceId = user.id
                                    f_2.e_2(activity)
                                        .D("Email")
                                        .f("Renseignez votre email pour recevoir une copie de la commande")
                                        .k(
                                            "example@gmail.com",
                                            null,
                                            false,
                                            object : f_2.h_2 {

                                                override fun a(
                                                    dialog: f_2,
                                                    enterdString: CharSequence
                                                ) {
                                                    // A valid entry is only stored. Orders open on a
                                                    // later tap of the button, once the stored email
                                                    // passes the check above.
                                                    if (StringUtils.isEmailValid(enterdString)) {
                                                        activity.dao.salesHoursDao.updateEmail(
                                                            referenceId,
                                                            enterdString.toString()
                                                        )
                                                    } else {
                                                        f_2.e_2(activity)
                                                            .C(R.string.invalid_email)
                                                            .f("Veuillez renseigner un email valide")
                                                            .x(android.R.string.ok)
                                                            .B()
                                                    }
                                                }
                                            }
                                        )
                                        .x(R.string.register)
                                        .b(false)
                                        .B()
                                }
                            } else {
                                f_2.e_2(activity).D(
                                    activity.getString(
                                        R.string.connection_is_required
                                    )
                                )
                                    .f(activity.getString(R.string.connect_to_continue_command))
                                    .b(true)
                                    .x(R.string.log_in)
                                    .r(activity.resources.getString(android.R.string.cancel))
                                    .w { dialog, which ->
                                        OnClickManager.instance.openWidgetScreen(activity)
                                    }
                                    .B()
                            }
                        }
                }
            }
        }
    }

    /**
     * Stays false unless the block sets the flag before executeInRealm returns.
     */
    fun isBasketOpen(): Boolean {
        var isBasketOpen = false
        RealmHelper.executeInRealm { dao ->
            isBasketOpen =
                dao.openingHoursDao.isOpenNow()
            l.a.a.a(NAME).a(isBasketOpen.toString())
        }
        return isBasketOpen
    }

    /**
     * The popup is shifted up by an estimated height: 100 dp base plus 56 dp when the history row
     * is shown. For example, with orders present it opens 156 dp above the anchor's bottom edge.
     */
    fun showOptionsPopup(v: View) {
        val inflater = activity
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = inflater.inflate(R.layout.contextual_basket_options, null, false)
        val emptyBasket = popupView.findViewById<TextView>(R.id.textViewEmptyBasket)
        val drawable = emptyBasket.compoundDrawables[0]
        if (drawable != null) {
            drawable.setColorFilter(
                ContextCompat.getColor(
                    activity,
                    R.color.beauty_red
                ), PorterDuff.Mode.SRC_ATOP
            )
        }
        val popup = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        emptyBasket.setOnClickListener {
            activity.dao.cartItemDao.clear()
            popup.dismiss()
        }
        var length = 100f
        val showHistoryText = popupView.findViewById<TextView>(R.id.textViewShowHistory)
        val payment = activity.dao.salesHoursDao.queryUser().x()
        if (payment != null) {
            val number = activity.dao.orderDao.count()
            if (number > 0) {
                length += 56f
                showHistoryText.visibility = View.VISIBLE
                showHistoryText.setOnClickListener {
                    OnClickManager.instance.openStart(activity)
                    popup.dismiss()
                }
            } else {
                showHistoryText.visibility = View.GONE
            }
        } else {
            showHistoryText.visibility = View.GONE
        }

        popupView.invalidate()
        popupView.requestLayout()

        // PopupWindow.setElevation exists from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            popup.setElevation(10.0f)
        }
        // On API 22 and lower, the popup gets a white background with a 1 dp gray border on both
        // the view and the window.
        if (Build.VERSION.SDK_INT <= 22) {
            val gd = GradientDrawable()
            gd.shape = GradientDrawable.RECTANGLE
            gd.setColor(Color.WHITE)
            val strokeSize = ContextUtils.convertDpToPixel(activity, 1.0f)
            gd.setStroke(strokeSize, ContextCompat.getColor(activity, R.color.beauty_gray))
            popupView.background = gd
            popup.setBackgroundDrawable(gd)
        }
        // Together these let a tap outside the popup dismiss it.
        popup.isFocusable = true
        popup.isOutsideTouchable = true
        // A negative y offset moves the popup up from the drop-down position below the anchor.
        popup.showAsDropDown(v, 0, -ContextUtils.convertDpToPixel(activity, length))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment must be hosted by an AppActivity, or this cast throws ClassCastException.
        activity = this.getActivity() as AppActivity
        // Parsed here so the color is ready before onViewCreated styles the history button.
        appMode = ColorParser.parseColor(activity.appPreferences)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val layout = inflater.inflate(R.layout.fragment_basket, container, false) as ViewGroup
            return layout
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Public read access to the private TAG.
         */
        val tag: String
            get() = CartFragment.TAG
        private val TAG = "CartFragment"
    }
}
