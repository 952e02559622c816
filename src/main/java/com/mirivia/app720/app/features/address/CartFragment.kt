/*
 * Shows the shopping basket screen and keeps it in step with local Realm data: app preferences,
 * the active cart lines, connected users and opening-hours records drive the list, total,
 * empty-state panel, closed-basket label and order button. onResume registers async query
 * listeners and a periodic timer, and onPause removes every listener and cancels the timer, so
 * observation runs only while the fragment is resumed. Cart lines are not queried at resume: the
 * connected-users listener rebuilds the cart query on each change, and the cart listener filters
 * lines by group, feeds BasketAdapter and updates the total. updateBasketVisibility is the shared
 * routine that the preference, opening-hours and timer paths call to choose between the closed
 * label and the order button. The order button, orders-history button and options popup read Realm
 * synchronously when tapped and navigate through OnClickManager.
 */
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
import app.content.model.SalesHours as OpeningHours
import app.content.model.User
import app.download.groupsAllowedForCartItems as filterCartItemsByGroups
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
import com.mirivia.app720.util2.convertDpToPixel
import com.mirivia.app720.util2.isEmailValid
import com.mirivia.theswanhotelcollection.R
import com.afollestad.materialdialogs.MaterialDialog
import io.realm.RealmObjectChangeListener
import io.realm.RealmResults
import timber.log.Timber
import java.util.Timer
import java.util.TimerTask

class CartFragment : Fragment() {

    /**
     * Tag for the Timber debug line written by isBasketOpen.
     */
    private val NAME = "CartFragment"
    /**
     * Set in onCreate by casting the host, and every other method reads it, so none of them may
     * run before onCreate.
     */
    private lateinit var activity: AppActivity
    /**
     * Async Realm handles are kept in fields so that the next registration and onPause can remove
     * their listeners.
     */
    private var preference: BusinessProfile? = null
    private var cartItemsResult: RealmResults<CartItem>? = null
    private var paymentResult: RealmResults<User>? = null
    private var orderResult: RealmResults<OpeningHours>? = null
    /**
     * A new timer and task are built on each resume, and onPause cancels the timer.
     */
    private var refreshTimer: Timer? = null
    private var refreshTask: TimerTask? = null
    /**
     * Color parsed from the app preferences in onCreate and applied as the orders-history button
     * background in onViewCreated.
     */
    private var appMode: Int = 0
    /**
     * Chooses between the closed-basket label and the order button from isBasketOpen, the
     * multi-language flag and the filtered cart contents.
     */
    private fun updateBasketVisibility() {
        // Holds the result of isBasketOpen as it stands: false takes the first branch below, which
        // shows the label and hides the button.
        val basketClosed = isBasketOpen()
        // requireView throws when the fragment has no view, and the layout may lack the label;
        // either case ends the call without touching any view.
        try {
            if (requireView().findViewById<TextView>(ViewIds.textViewBasketClosed) == null)
                return
        }
        catch (_: java.lang.Exception) {
            return
        }
        
        if (!basketClosed) {
            if (requireView().findViewById<TextView>(ViewIds.textViewBasketClosed) != null) {
                // Index 2 of compoundDrawables is the right-hand drawable, which is tinted white
                // when present.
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
            // In multi-language mode the order button stays hidden whatever the cart holds, as
            // observePreference also does.
            if (activity.appPreferences.isMultiLanguage) {
                if (requireView().findViewById<Button>(ViewIds.buttonCommand)!=null) {
                    (requireView().findViewById<Button>(ViewIds.buttonCommand)).visibility = View.GONE
                }
            }
            else {
                // Only a valid, loaded async result is read; before the first load the button
                // keeps whatever visibility it had.
                if (cartItemsResult != null && cartItemsResult!!.isValid() && cartItemsResult!!.isLoaded()) {
                    // For example, three cart lines that all fail the group filter give an empty
                    // list, so the button is hidden.
                    val basketItems = cartItemsResult!!.filterCartItemsByGroups()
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

    /**
     * Replaces any earlier preference listener with one on a fresh async query and reacts only to
     * the multi-language flag and its notice text.
     */
    private fun observePreference() {
        preference?.removeAllChangeListeners()
        val appPreference = activity.dao.realm.queryAppPreference().findFirstAsync()
        // A null change set is handled like a change of either field, so the views are also set up
        // on that delivery.
        appPreference.addChangeListener(RealmObjectChangeListener<BusinessProfile> { preference, changeSet ->
            if (changeSet == null || changeSet.isFieldChanged("isMultiLanguage") || changeSet.isFieldChanged("paymentsCatalogModeNotice")) {
                // Multi-language mode shows the notice text in the catalog label and hides the
                // order button; otherwise the label is hidden and the button is left to
                // updateBasketVisibility.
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
        })
        // Stored after the listener is added so onPause and the next call can detach it.
        preference = appPreference
    }

    /**
     * Rebuilds the cart query and its listener; called on each connected-users change, so the cart
     * view refreshes when a user logs in or out.
     */
    private fun loadCartItems() {
        cartItemsResult?.removeAllChangeListeners()
        cartItemsResult = activity.dao.cartItemRepository.queryActiveSheetItems().findAllAsync()
        cartItemsResult?.addChangeListener { items, _ ->
            val basketItems = items.filterCartItemsByGroups()
            if (basketItems.isEmpty()) {
                (requireView().findViewById<LinearLayout>(ViewIds.linearlayoutEmptyContent)).visibility = View.VISIBLE
                (requireView().findViewById<LinearLayout>(ViewIds.linearLayoutTotal)).visibility = View.GONE
                (requireView().findViewById<Button>(ViewIds.buttonCommand)).visibility = View.GONE
            }
            else {
                (requireView().findViewById<LinearLayout>(ViewIds.linearlayoutEmptyContent)).visibility = View.GONE

                // The subtotal covers only the filtered lines; a line removed by the group filter
                // adds nothing to the shown total.
                val total = CartTotalHelper.instance.getSubtotal(basketItems)
                val priceLabel = PriceFormatter.formatPrice(activity, total.toDouble(), true, false, false)
                (requireView().findViewById<TextView>(ViewIds.textViewTotal)).text = priceLabel
                (requireView().findViewById<LinearLayout>(ViewIds.linearLayoutTotal)).visibility = View.VISIBLE
                if (activity.appPreferences.isMultiLanguage) {
                    (requireView().findViewById<Button>(ViewIds.buttonCommand)).visibility = View.GONE
                }
                else {
                    // The order button shows only outside multi-language mode and when
                    // isBasketOpen returns true.
                    if (isBasketOpen()) {
                        (requireView().findViewById<Button>(ViewIds.buttonCommand)).visibility = View.VISIBLE
                    } else {
                        (requireView().findViewById<Button>(ViewIds.buttonCommand)).visibility = View.GONE
                    }
                }
            }
            (requireView().findViewById<RecyclerView>(ViewIds.recyclerViewCartItems))?.let {
                // A null adapter or one of another type is skipped; the list then keeps its
                // previous contents.
                val adapter = it.adapter
                if (adapter != null && adapter is BasketAdapter) {
                    adapter.setItems(basketItems)
                }
            }
        }
    }

    /**
     * Watches the whole OpeningHours table: any insert, delete or change reruns
     * updateBasketVisibility.
     */
    private fun observeBasketChanges() {
        orderResult?.removeAllChangeListeners()
        orderResult = activity.dao.realm.where(OpeningHours::class.java).findAllAsync()
        orderResult?.addChangeListener { _, _ ->
            updateBasketVisibility()
        }
    }

    /**
     * Period between refreshes: 60 seconds.
     */
    private val refreshPeriodMs = 60000L
    /**
     * First refresh 5 seconds after resume; resuming at t=0 gives ticks at 5 s, 65 s, 125 s and
     * onward until onPause.
     */
    private val initialDelayMs = 5000L

    /**
     * A fresh Timer is needed each time because a cancelled java.util.Timer cannot schedule
     * further tasks, and a TimerTask cannot be scheduled twice.
     */
    private fun startRefreshTimer() {
        // Schedule periodic UI refresh
        refreshTask = object : TimerTask() {
            override fun run() {
                // TimerTask runs on the timer's own thread, so the view work is posted to the main
                // thread.
                activity.runOnUiThread {
                   updateBasketVisibility()
                }
            }
        }
        refreshTimer = Timer()
        refreshTimer?.schedule(refreshTask, initialDelayMs, refreshPeriodMs)
    }

    /**
     * Chains cart observation behind the connected-users query: cart updates pause until this
     * listener fires and loadCartItems registers a new cart query.
     */
    private fun observeOrderStatus() {
        cartItemsResult?.removeAllChangeListeners()
        paymentResult?.removeAllChangeListeners()
        paymentResult = activity.dao.salesHoursDao.queryConnectedUsers().findAllAsync()
        paymentResult?.addChangeListener { _, _ ->
            loadCartItems()
        }
    }

    /**
     * Refreshes the basket state when a pager or parent marks this fragment as visible.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
                // The safe call on view covers the hint arriving before the view exists or after
                // it is destroyed.
                if (view?.findViewById<TextView>(ViewIds.textViewBasketClosed)!=null) {
                    updateBasketVisibility()
                }
        }
    }

    override fun onResume() {
        super.onResume()
        // The toolbar title is set only when this fragment is top-level; when nested, the parent
        // owns the title.
        if (this.parentFragment == null) {
            val title = activity.findViewById<TextView>(ViewIds.textViewToolbarTitle)
            title.text = this.getString(R.string.cart)
        }
        // Registration order: preferences, then users (which in turn starts the cart query), then
        // opening hours, then the timer.
        observePreference()
        observeOrderStatus()
        observeBasketChanges()
        startRefreshTimer()
    }

    /**
     * Mirrors onResume: every listener is detached and the timer stopped before the fragment
     * leaves the foreground.
     */
    override fun onPause() {
        preference?.removeAllChangeListeners()
        paymentResult?.removeAllChangeListeners()
        cartItemsResult?.removeAllChangeListeners()
        orderResult?.removeAllChangeListeners()
        // cancel stops further runs; purge drops the cancelled task from the timer queue.
        refreshTimer?.cancel()
        refreshTimer?.purge()
        super.onPause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order button background: the green action color with rounded corners from a 5 dp radius.
        val background = ContextCompat.getColor(activity, R.color.action_button_green)
        val corners = UiStyleHelper.createCornerRadii(true, true, activity.convertDpToPixel(5f).toFloat())
        (view.findViewById<Button>(ViewIds.buttonCommand)).let {
            UiStyleHelper.applyBackground(it, background, false, corners, activity.convertDpToPixel(1f))
        }
        
        // The adapter starts empty and is filled by the cart listener in loadCartItems.
        val cartItemsAdapter = BasketAdapter(activity)
        (view.findViewById<RecyclerView>(ViewIds.recyclerViewCartItems)).adapter =
            cartItemsAdapter

        view.findViewById<RecyclerView>(ViewIds.recyclerViewCartItems)
            .addItemDecoration(DividerItemDecoration(cartItemsAdapter))

        // Local copy of the parsed color, used as the orders-history button background.
        val appMode = this.appMode
        (view.findViewById<Button>(ViewIds.buttonOrdersHistory)).let {
            val corners = UiStyleHelper.createCornerRadii(true, true, activity.convertDpToPixel(5f).toFloat())
            UiStyleHelper.applyBackground(it, appMode, false, corners, activity.convertDpToPixel(1f))
        }


        // Inside a parent fragment, nested scrolling is turned off so the list scrolls with the
        // parent.
        if (this.parentFragment != null) {
            androidx.core.view.ViewCompat.setNestedScrollingEnabled(view.findViewById<RecyclerView>(ViewIds.recyclerViewCartItems), false)
        }
        (view.findViewById<Button>(ViewIds.buttonOrdersHistory)).setOnClickListener {
            // Reads synchronously on the tap; orders open only for a connected user with at least
            // one order, otherwise a toast names which check failed.
            val payment = activity.dao.salesHoursDao.queryConnectedUsers().findFirst()
            if (payment != null) {
                val number = activity.dao.orderQueries.countOrders()
                if (number > 0) {
                    OnClickManager.openOrders(activity)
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
            // Tapping the closed-basket label opens the secondary fragment.
            OnClickManager.instance.openSecondaryFragment(activity)
        }

        (view.findViewById<LinearLayout>(ViewIds.more)).setOnClickListener {
            showOptionsPopup(it)
        }

        (view.findViewById<Button>(ViewIds.buttonCommand)).setOnClickListener {
            // A tap does nothing in multi-language mode or when isOpenAlways returns false.
            if (!activity.appPreferences.isMultiLanguage) {
                if (activity.dao.openingHours.isOpenAlways()) {
                        // findAll here is synchronous, so the tap sees the current cart instead of
                        // waiting for an async load; an empty filtered cart ends the tap silently.
                        val cartItems =
                            activity.dao.cartItemRepository.queryActiveSheetItems().findAll()
                        val basketItems = cartItems.filterCartItemsByGroups()
                        if (basketItems.isNotEmpty()) {
                            val user = activity.dao.salesHoursDao.queryConnectedUsers().findFirst()
                            if (user != null) {
                                // A user whose stored email passes the check goes straight to the
                                // reservation list; otherwise an email is asked for first.
                                if (user.email.isEmailValid) {
                                    OnClickManager.openReservationList(activity)
                                } else {
                                    // The user id is captured so the dialog callback updates this
                                    // user's record later.
                                    val referenceId = user.id
                                    // The dialog cannot be dismissed by tapping outside or
                                    // pressing back, and its input field does not accept an empty
                                    // entry.
                                    MaterialDialog.Builder(activity)
                                        .title("Email")
                                        .content("Renseignez votre email pour recevoir une copie de la commande")
                                        .input(
                                            "example@gmail.com",
                                            null,
                                            false,
                                            object : MaterialDialog.InputCallback {

                                                override fun onInput(
                                                    dialog: MaterialDialog,
                                                    enterdString: CharSequence
                                                ) {
                                                    // A valid entry is saved on the user and an invalid
                                                    // one opens an error dialog; neither path opens the
                                                    // reservation list, which needs a further tap on the
                                                    // button.
                                                    if (enterdString.isEmailValid) {
                                                        activity.dao.salesHoursDao.updateUserEmail(
                                                            referenceId,
                                                            enterdString.toString()
                                                        )
                                                    } else {
                                                        MaterialDialog.Builder(activity)
                                                            .title(R.string.invalid_email)
                                                            .content("Veuillez renseigner un email valide")
                                                            .positiveText(android.R.string.ok)
                                                            .show()
                                                    }
                                                }
                                            }
                                        )
                                        .positiveText(R.string.register)
                                        .cancelable(false)
                                        .show()
                                }
                            } else {
                                // With no connected user, a dialog offers to log in, and its
                                // positive button opens the widget screen.
                                MaterialDialog.Builder(activity).title(
                                    activity.getString(
                                        R.string.connection_is_required
                                    )
                                )
                                    .content(activity.getString(R.string.connect_to_continue_command))
                                    .cancelable(true)
                                    .positiveText(R.string.log_in)
                                    .negativeText(activity.resources.getString(android.R.string.cancel))
                                    .onPositive { dialog, which ->
                                        OnClickManager.instance.openWidgetScreen(activity)
                                    }
                                    .show()
                            }
                        }
                }
            }
        }
    }

    /**
     * Reads isOpenAlways through RealmHelper; the flag starts false and is returned unchanged if
     * the block does not set it.
     */
    fun isBasketOpen(): Boolean {
        var isBasketOpen = false
        RealmHelper.executeInRealm { dao ->
            isBasketOpen =
                dao.openingHours.isOpenAlways()
            Timber.tag(NAME).d(isBasketOpen.toString())
        }
        return isBasketOpen
    }

    /**
     * Builds and shows the basket options popup anchored to the tapped view, with a clear-cart row
     * and an optional orders row.
     */
    fun showOptionsPopup(v: View) {
        val inflater = activity
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated without a parent, so the popup's wrap-content size governs the layout.
        val popupView = inflater.inflate(R.layout.contextual_basket_options, null, false)
        val emptyBasket = popupView.findViewById<TextView>(R.id.textViewEmptyBasket)
        // Index 0 of compoundDrawables is the left-hand drawable, tinted red when present.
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
            // Clears the cart; while the cart listener is registered, it refreshes the list and
            // total from the resulting Realm change.
            activity.dao.cartItemRepository.clearCart()
            popup.dismiss()
        }
        // Vertical offset in dp: 100 for the base popup, plus 56 when the orders row is shown,
        // giving 156.
        var length = 100f
        val showHistoryText = popupView.findViewById<TextView>(R.id.textViewShowHistory)
        // The orders row shows only for a connected user with at least one order, like the
        // orders-history button.
        val payment = activity.dao.salesHoursDao.queryConnectedUsers().findFirst()
        if (payment != null) {
            val number = activity.dao.orderQueries.countOrders()
            if (number > 0) {
                length += 56f
                showHistoryText.visibility = View.VISIBLE
                showHistoryText.setOnClickListener {
                    OnClickManager.openOrders(activity)
                    popup.dismiss()
                }
            } else {
                showHistoryText.visibility = View.GONE
            }
        } else {
            showHistoryText.visibility = View.GONE
        }

        // Requests a new measure and redraw after the row's visibility change, before the popup is
        // shown.
        popupView.invalidate()
        popupView.requestLayout()

        // Elevation is available on PopupWindow only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            popup.setElevation(10.0f)
        }
        // Through API 22 the popup gets a white rectangle with a 1 dp gray border; setting it on
        // the window too is what lets outside touches dismiss the popup on those releases.
        if (Build.VERSION.SDK_INT <= 22) {
            val gd = GradientDrawable()
            gd.shape = GradientDrawable.RECTANGLE
            gd.setColor(Color.WHITE)
            val strokeSize = activity.convertDpToPixel(1.0f)
            gd.setStroke(strokeSize, ContextCompat.getColor(activity, R.color.beauty_gray))
            popupView.background = gd
            popup.setBackgroundDrawable(gd)
        }
        // Focusable and outside-touchable, so a tap outside or the back key closes the popup.
        popup.isFocusable = true
        popup.isOutsideTouchable = true
        // showAsDropDown places the popup below the anchor by default; the negative offset lifts
        // it by 100 dp, or by 156 dp with the orders row.
        popup.showAsDropDown(v, 0, -activity.convertDpToPixel(length))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws ClassCastException when the host is not an AppActivity.
        activity = this.getActivity() as AppActivity
        appMode = ColorParser.parseColor(activity.appPreferences)
    }

    /**
     * Inflates the basket layout; container supplies layout params only and is not attached to.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val layout = inflater.inflate(R.layout.fragment_basket, container, false) as ViewGroup
            return layout
    }

    /**
     * Nothing to release here, since onPause already detached every listener and stopped the
     * timer.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Public tag that reads the private TAG, whose text equals NAME.
         */
        val tag: String
            get() = CartFragment.TAG
        private val TAG = "CartFragment"
    }
}
