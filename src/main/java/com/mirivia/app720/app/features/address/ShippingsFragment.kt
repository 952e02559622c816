/*
 * Shows the active Shipping rows as two selectable lists and lets the user pick one before moving
 * on to the reservation or address form screen. onStart runs two async Realm queries: the user
 * query, whose listener starts the cart item query, and the active shipping query. The cart and
 * shipping listeners can fire in either order, so each one rebuilds the lists through
 * updateDeliveryViews only when the other's result is valid and managed. bindShippingView builds
 * one row, prices it against the cart subtotal and records the pick in selectedShippingId and
 * selectedLayout. The command button set up in onViewCreated reads that id, and onStop removes
 * every listener so that onStart can register them again.
 */
package com.mirivia.app720.app.features.address

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.OnClickManager
import com.mirivia.app720.helper.CartTotalHelper
import com.mirivia.app720.helper.PriceFormatter
import com.mirivia.app720.helper.UiStyleHelper
import com.mirivia.app720.util.ColorParser
import com.mirivia.app720.util2.convertDpToPixel
import com.mirivia.app720.util2.setTextOrGone
import com.mirivia.theswanhotelcollection.R
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import app.content.model.CartItem
import app.content.model.Shipping
import app.content.model.User
import app.download.groupsAllowedForCartItems as filterCartItemsByGroups
import com.afollestad.materialdialogs.MaterialDialog
import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmResults

/**
 * Relies on the hosting activity being an AppActivity, whose dao, preferences and fragment manager
 * every listener uses. Selection state lives in two nullable fields and is cleared whenever the
 * lists are rebuilt.
 */
class ShippingsFragment : Fragment() {

    /**
     * Colour parsed from the app preferences in onCreate. It is applied only to shipping costs
     * that are actually charged, so free rows keep the layout's own colour.
     */
    private var textColor: Int = 0

    lateinit var activity: AppActivity

    /**
     * Async Realm results are kept so their change listeners can be removed in onStop and before
     * each reload. Each stays null until its load method runs.
     */
    private var usersResult: RealmResults<User>? = null
    private var cartItemsResult: RealmResults<CartItem>? = null
    private var shippingsResult: RealmResults<Shipping>? = null

    /**
     * Id of the chosen shipping, or null when nothing is chosen. The command button checks it
     * against Realm again before acting.
     */
    private var selectedShippingId: Long? = null
    /**
     * Row that currently shows the check mark, kept so that a new pick can hide the old mark.
     */
    private var selectedLayout: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the fragment is hosted by any other activity type. It must run before
        // onCreateView and onStart, which both use this field.
        activity = getActivity() as AppActivity
        textColor = ColorParser.parseColor(activity.appPreferences)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val selectedDrawable = ContextCompat.getDrawable(activity, R.drawable.ic_done_black_24dp)
        selectedDrawable!!.setColorFilter(ContextCompat.getColor(activity, R.color.beauty_dark_gray2),
            PorterDuff.Mode.SRC_ATOP)
        return inflater.inflate(R.layout.fragment_shippings, container, false)
    }

    override fun onStart() {
        super.onStart()
        // The title view belongs to the activity's toolbar, not this fragment's layout, so it is
        // looked up on the activity each time the fragment starts.
        val titleTextView: TextView = activity.findViewById(ViewIds.textViewToolbarTitle)
        titleTextView.setText(activity.getString(R.string.delivery_modes))

        // Both queries run asynchronously and their listeners meet in updateDeliveryViews. The
        // cart query starts only after the user listener fires.
        loadUsers()
        loadShippings()
    }

    override fun onStop() {
        // Removing listeners here stops callbacks, which call requireView, from running after the
        // fragment stops. onStart creates fresh results and listeners.
        usersResult?.removeAllChangeListeners()
        cartItemsResult?.removeAllChangeListeners()
        shippingsResult?.removeAllChangeListeners()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // CommandBtn
        val buttonCommand: Button = requireView().findViewById(ViewIds.buttonCommand)

        val greenColor = ContextCompat.getColor(activity, R.color.action_button_green)

        // Styles the command button green with 5 dp corners, converted to pixels for the current
        // screen.
        val cornerRadiiGreen = UiStyleHelper.createCornerRadii(true, true, activity.convertDpToPixel(5F).toFloat())
        UiStyleHelper.applyBackground(buttonCommand, greenColor, false, cornerRadiiGreen,
            activity.convertDpToPixel(1F))

        // The click is decided by the current selection. A selected shipping that is still active
        // leads on to the next screen, and anything else shows a required-field dialog.
        requireView().findViewById<Button>(ViewIds.buttonCommand).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val shippingId = selectedShippingId
                var shipping: Shipping? = null
                if (shippingId != null) {
                    // Because the query also matches active set to true, a shipping deactivated
                    // after it was picked counts as no selection.
                    val shippingQuery = activity.dao.realm.where(Shipping::class.java)
                    shippingQuery.equalTo("id", shippingId)
                    shippingQuery.equalTo("active", true)
                    shipping = shippingQuery.findFirst()
                }
                if (shipping != null) {
                    val cartItems = cartItemsResult
                    // With a valid selection but cart results not loaded or not valid, the click
                    // does nothing: no dialog and no shake.
                    if (cartItems != null && cartItems.isLoaded() && cartItems.isValid()) {
                        // shippingId cannot be null here, since shipping is found only when it was
                        // non-null. Delivery-mode shippings open the reservation screen; all
                        // others open the address form with eight empty strings.
                        if (shipping.isDeliveryMode) {
                            OnClickManager.openReservation(activity, shippingId!!)
                        } else {
                            OnClickManager.openAddressForm(activity, shippingId!!, "", "", "", "", "", "", "", "")
                        }
                    }
                } else {
                    val loadingDialog = MaterialDialog.Builder(activity)
                    loadingDialog.title(activity.getString(R.string.field_required))
                    loadingDialog.content(activity.getString(R.string.choose_delivery_mode))
                    loadingDialog.positiveText(resources.getString(android.R.string.ok))
                    loadingDialog.cancelable(true)
                    loadingDialog.show()

                    // Shakes the command button for 500 ms alongside the dialog.
                    YoYo.with(Techniques.Shake).duration(500).playOn(requireView().findViewById<Button>(ViewIds.buttonCommand))
                }
            }
        })
    }

    private fun loadUsers() {
        // The cart listener is dropped too, because a new user result leads to a fresh
        // loadCartItems call.
        cartItemsResult?.removeAllChangeListeners()
        usersResult?.removeAllChangeListeners()
        val userQuery = activity.dao.salesHoursDao.queryConnectedUsers()
        usersResult = userQuery.findAllAsync()
        usersResult!!.addChangeListener(object : OrderedRealmCollectionChangeListener<RealmResults<User>> {
            override fun onChange(users: RealmResults<User>, changeSet: OrderedCollectionChangeSet) {
                // Cart items are loaded only when exactly one User row exists. Zero or several
                // users pop the back stack instead.
                if (users.size == 1) {
                    loadCartItems()
                } else {
                    activity.supportFragmentManager.popBackStack()
                }
            }
        })
    }

    private fun loadCartItems() {
        // Drops the previous cart listener so that repeated user changes do not stack listeners on
        // old results.
        cartItemsResult?.removeAllChangeListeners()
        val cartItemsQuery = activity.dao.cartItemRepository.queryActiveSheetItems()
        cartItemsResult = cartItemsQuery.findAllAsync()

        cartItemsResult!!.addChangeListener(object : OrderedRealmCollectionChangeListener<RealmResults<CartItem>> {
            override fun onChange(cartItemsRealmResult: RealmResults<CartItem>, changeSet: OrderedCollectionChangeSet) {
                // The rows are filtered first, so the empty check, the subtotal and the totals all
                // use the filtered list rather than the raw result.
                val cartItemsFiltered = cartItemsRealmResult.filterCartItemsByGroups()

                // An empty filtered cart hides the button and pops the fragment, and the rest of
                // this callback still runs afterwards.
                if (cartItemsFiltered.isEmpty()) {
                    val buttonCommand: Button = requireView().findViewById(ViewIds.buttonCommand)
                    buttonCommand.visibility = View.GONE
                    activity.supportFragmentManager.popBackStack()

                } else if (!activity.getAppPreferences().isMultiLanguage) {
                    val buttonCommand: Button = requireView().findViewById(ViewIds.buttonCommand)
                    buttonCommand.visibility = View.VISIBLE
                }

                val shippingsRealmResult = shippingsResult

                // Either listener can fire first, so each one rebuilds only once the other's
                // result is valid and managed. The views are first drawn when both are ready, then
                // redrawn on every later change of either.
                if (shippingsRealmResult != null && shippingsRealmResult.isValid() &&
                    shippingsRealmResult.isManaged()) {

                    updateDeliveryViews(cartItemsFiltered, shippingsRealmResult)
                }
            }
        })
    }

    private fun loadShippings() {
        // Clears the listener of any earlier shipping result before replacing it.
        shippingsResult?.removeAllChangeListeners()
        val shippingQuery = activity.dao.realm.where(Shipping::class.java)
        shippingQuery.equalTo("active", true)

        shippingsResult = shippingQuery.findAllAsync()
        shippingsResult!!.addChangeListener(object : OrderedRealmCollectionChangeListener<RealmResults<Shipping>> {
            override fun onChange(shippings: RealmResults<Shipping>, changeSet: OrderedCollectionChangeSet) {
                // The subtotal and the free-shipping checks depend on the cart, so nothing is
                // drawn until it is ready. If it is not ready yet, the cart listener draws the
                // views later.
                val cartItems = cartItemsResult
                if (cartItems != null && cartItems.isValid() && cartItems.isManaged()) {
                    val cartItemsFiltered = cartItems.filterCartItemsByGroups()

                    updateDeliveryViews(cartItemsFiltered, shippings)
                }
            }
        })
    }

    private fun updateDeliveryViews(cartItemsFiltered: List<CartItem>, shippings: List<Shipping>) {
        val inflater: LayoutInflater = activity.layoutInflater
        // Subtotal of the filtered cart, which every row compares with its free-shipping
        // threshold.
        val subtotal = CartTotalHelper.getSubtotal(cartItemsFiltered).toDouble()



        var shippingsDelivery = mutableListOf<Shipping>()
        var shippingsReservation = mutableListOf<Shipping>()

        // Splits the shippings by isDeliveryMode: rows with it set go to linearLayoutDeliveryMode
        // and the rest go to linearLayoutPointsOfRemoval. For example, A (delivery mode), B and C
        // give one row in the first container and two in the second.
        for (shipping in shippings) {
            if (shipping.isDeliveryMode) {
                shippingsReservation.add(shipping)
            }
        }

        for (shipping in shippings) {
            if (!shipping.isDeliveryMode) {
                shippingsDelivery.add(shipping)
            }
        }

        // Init
        selectedShippingId = null
        // Both selection fields are reset on every rebuild, so a change in either Realm result
        // drops an earlier pick. The only exception is the single-shipping preselect below, which
        // sets it again.
        selectedLayout = null

        // If there is only one shipping available for this user then preselect it
        val isSelected = shippings.size == 1


        // isSelected is true only when exactly one shipping exists across both groups, so at most
        // one row is ever preselected.
        if (!shippingsReservation.isEmpty()) {
            // Old rows are removed before redrawing. A separator goes before the first row and
            // after each row, so two shippings give separator, row, separator, row, separator.
            requireView().findViewById<LinearLayout>(ViewIds.linearLayoutDeliveryMode).removeAllViews()

            requireView().findViewById<LinearLayout>(ViewIds.linearLayoutDeliveryMode).addView(inflater.inflate(R.layout.line_separator_px, requireView().findViewById(ViewIds.linearLayoutDeliveryMode), false))
            requireView().findViewById<LinearLayout>(ViewIds.linearLayoutDeliveryMode).visibility = View.VISIBLE

            for (shipping in shippingsReservation) {
                bindShippingView(cartItemsFiltered, inflater, requireView().findViewById(ViewIds.linearLayoutDeliveryMode), shipping,
                    isSelected, subtotal)

                requireView().findViewById<LinearLayout>(ViewIds.linearLayoutDeliveryMode).addView(inflater.inflate(R.layout.line_separator_px, requireView().findViewById(ViewIds.linearLayoutDeliveryMode), false))
            }
        } else {
            // An empty group hides its whole container.
            requireView().findViewById<LinearLayout>(ViewIds.linearLayoutDeliveryMode).visibility = View.GONE
        }

        if (!shippingsDelivery.isEmpty()) {
            requireView().findViewById<LinearLayout>(ViewIds.linearLayoutPointsOfRemoval).removeAllViews()
            requireView().findViewById<LinearLayout>(ViewIds.linearLayoutPointsOfRemoval).visibility = View.VISIBLE

            requireView().findViewById<LinearLayout>(ViewIds.linearLayoutPointsOfRemoval).addView(inflater.inflate(R.layout.line_separator_px, requireView().findViewById(ViewIds.linearLayoutPointsOfRemoval), false))

            for (shipping in shippingsDelivery) {
                bindShippingView(cartItemsFiltered, inflater, requireView().findViewById(ViewIds.linearLayoutPointsOfRemoval), shipping,
                    isSelected, subtotal)

                requireView().findViewById<LinearLayout>(ViewIds.linearLayoutPointsOfRemoval).addView(inflater.inflate(R.layout.line_separator_px, requireView().findViewById(ViewIds.linearLayoutPointsOfRemoval), false))
            }
        } else {
            requireView().findViewById<LinearLayout>(ViewIds.linearLayoutPointsOfRemoval).visibility = View.GONE
        }
    }


    /**
     * Inflates one holder_shipping row and fills in its label, address, cost and instructions. It
     * then either marks the row selected or makes it clickable, and appends it to
     * linearLayoutRoot.
     */
    fun bindShippingView(cartItemsFiltered: List<CartItem>,
                         inflater: LayoutInflater, linearLayoutRoot: LinearLayout, shipping: Shipping,
                         isSelected: Boolean, subtotal: Double) {
        val layout = inflater.inflate(R.layout.holder_shipping, linearLayoutRoot,false) as LinearLayout
        val shippingLabelTextView  = layout.findViewById<TextView>(R.id.textViewShippingLabel)
        val shippingAddressTextView  = layout.findViewById<TextView>(R.id.textViewShippingAddress)
        val shippingCostTextView  = layout.findViewById<TextView>(R.id.textViewShippingCost)
        val instructionsTextView  = layout.findViewById<TextView>(R.id.textViewShippingInstructions)

        shippingLabelTextView.text = shipping.label

        // isAddressHidden forces the address view gone; otherwise setTextOrGone decides from the
        // address value.
        if (!shipping.isAddressHidden) {
            shippingAddressTextView.setTextOrGone(shipping.address)
        } else {
            shippingAddressTextView.visibility = View.GONE
        }

        val shippingCost = shipping.shippingFee
        val maxFreeShippingAmount = shipping.shippingThreshold

        // The cost shows as free when the fee is null or zero, or when a threshold is set and the
        // subtotal reaches it. Example: with fee 4.5 and threshold 50, a subtotal of 60 shows
        // free, while 40 shows 4.5 formatted in textColor.
        if (shippingCost == null || shippingCost == 0F) {
            shippingCostTextView.text = activity.getString(R.string.free_pluszero)

        } else if (maxFreeShippingAmount != null && subtotal >= maxFreeShippingAmount) {
            shippingCostTextView.text = activity.getString(R.string.free_pluszero)

        } else {
            shippingCostTextView.text = PriceFormatter.formatPrice(activity, shippingCost.toDouble(), true, false,
                false)
            shippingCostTextView.setTextColor(textColor)
        }

        instructionsTextView.setTextOrGone(shipping.instructions)

        // Check shipping
        if (isSelected) {
            selectedLayout = layout
            selectedShippingId = shipping.id

            val selectedImageView  = layout.findViewById<View>(R.id.imageViewShippingDone)
            selectedImageView.visibility = View.VISIBLE

            updateTotal(cartItemsFiltered, shipping)
        } else {
            layout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val cartItems = cartItemsResult

                    // Clicks do nothing while the cart result is not valid and managed, or when
                    // the shipping's isAvailable is false.
                    if (cartItems != null && cartItems.isValid() && cartItems.isManaged()) {
                        if (shipping.isAvailable) {
                            val selectedLayoutValue = selectedLayout
                            // The old check mark is hidden only when a different row was selected
                            // before, so tapping the selected row again just reapplies the same
                            // state.
                            if (selectedLayoutValue != null && selectedLayoutValue != v) {
                                val doneImageView  = selectedLayoutValue.findViewById<View>(R.id.imageViewShippingDone)
                                doneImageView.visibility = View.GONE
                            }

                            selectedLayout = v as LinearLayout
                            selectedShippingId = shipping.id

                            val doneImageView  = v.findViewById<View>(R.id.imageViewShippingDone)
                            doneImageView.visibility = View.VISIBLE

                            // cartItemsFiltered is the list captured when this row was built. A
                            // later cart change rebuilds every row with a fresh list.
                            updateTotal(cartItemsFiltered, shipping)
                        }
                    }
                }
            })
        }

        linearLayoutRoot.addView(layout)
    }

    private fun updateTotal(cartItemsFiltered: List<CartItem>, shipping: Shipping) {
        val textViewTotal: TextView = requireView().findViewById(ViewIds.textViewTotal)


        // The total for the filtered cart and the chosen shipping comes from CartTotalHelper and
        // is formatted with the same PriceFormatter flags as the per-row costs.
        val total = CartTotalHelper.instance.getTotalWithOptionalFee(cartItemsFiltered, shipping)
        val totalFormatted = PriceFormatter.formatPrice(activity, total.toDouble(), true, false, false)

        textViewTotal.text = totalFormatted
    }

    companion object {
        val TAG = "ShippingsFrag"
    }

}
