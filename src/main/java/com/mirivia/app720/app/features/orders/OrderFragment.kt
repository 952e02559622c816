/*
 * Shows one order's details in a dialog without a title bar. The order id comes from the
 * arguments, or from saved state after recreation, and is saved again in onSaveInstanceState.
 * onActivityCreated caches the activity and theme color before onResume starts an async Realm
 * query. Views are filled only when the change listener fires, and onPause detaches it.
 * populateOrder writes the toolbar title, header fields and costs, then rebuilds the item rows
 * with separators and a sum of item totals.
 */
package com.mirivia.app720.app.features.orders

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.content.model.Order
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.helper.PriceFormatter
import com.mirivia.app720.util2.setTextOrGone
import com.mirivia.theswanhotelcollection.R
import io.realm.RealmObjectChangeListener
import java.text.DecimalFormat

class OrderFragment : DialogFragment()  {
    private var orderId: Long = 0
    private var textColor:Int = 0
    lateinit var activity: AppActivity
    private var order: Order? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity = getActivity() as AppActivity
        // Saved state is preferred over the arguments so the id survives recreation. If neither is
        // present, orderId stays 0.
        val args = savedInstanceState ?: arguments
        if (args != null) {
            orderId = args.getLong(ARG_ORDER_ID)
        }
        // textColor must be set here, before any populateOrder call colors the order number.
        textColor = activity.themeColor
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_order, container, false) as ViewGroup
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong(ARG_ORDER_ID, orderId)
    }

    /**
     * The order is reloaded on every resume. onPause removes the held order's listeners.
     */
    override fun onResume() {
        super.onResume()
        loadOrder()
    }

    override fun onPause() {
        order?.removeAllChangeListeners()
        super.onPause()
    }

    fun loadOrder() {
        // The previously held order loses its listeners before it is replaced, the same call onPause makes.
        order?.removeAllChangeListeners()
        // orderId is whatever onActivityCreated restored, 0 if no bundle held it. findFirstAsync
        // returns at once, and the data arrives through the listener below.
        order = activity.dao.orderQueries.queryOrderById(orderId).findFirstAsync() as Order
        // Views are filled only from this callback. When the order is no longer valid, the back
        // stack is popped instead of populating.
        order?.addChangeListener(RealmObjectChangeListener<Order> { `object`, changeSet ->
            if (`object`.isValid()) {
                populateOrder(`object`)
            } else {
                activity.supportFragmentManager.popBackStack()
            }
        })
    }

    private fun populateOrder(order: Order) {
        // The toolbar title is looked up in the activity's layout, not in this fragment's view.
        val toolbarTitle = activity.findViewById<TextView>(ViewIds.textViewToolbarTitle)
        toolbarTitle.setText(getString(R.string.command_x, order.id))

        val decimalFormat = DecimalFormat()
        decimalFormat.maximumFractionDigits = 2
        decimalFormat.minimumFractionDigits = 2
        var price: String

        val numOrderView = requireView().findViewById<TextView>(ViewIds.textViewNumOrder)
        numOrderView.setText(getString(R.string.command_x, order.id))
        numOrderView.setTextColor(textColor)

        val dateView = requireView().findViewById<TextView>(ViewIds.textViewDate)
        dateView.setTextOrGone((order.dateReceived?.let{date->activity.mediumDateFormat.format(date)}))

        val cartTotalView = requireView().findViewById<TextView>(ViewIds.textViewCartTotal)
        // This header total includes shipping and transaction costs, unlike the articles total at
        // the end. With items 10 and 15, shipping 5 and transaction 1, the header shows 31 and the
        // articles total 25.
        price = PriceFormatter.formatPrice(activity, (order.cartTotal + order.shippingCost + order.transactionCost).toDouble())
        cartTotalView.setText(price)

        val paymentMethodView = requireView().findViewById<TextView>(ViewIds.textViewPaymentMethod)
        // The literal payment type "removal" shows a localized string; any other type shows the
        // raw paymentMethod.
        if (order.paymentType == "removal") {
            paymentMethodView.setText(getString(R.string.payment_removal))
        } else {
            paymentMethodView.setText(order.paymentMethod)
        }

        val shippingCostView = requireView().findViewById<TextView>(ViewIds.textViewShippingCost)
        // Shipping and transaction costs are formatted with the extra flags false and true, while
        // the totals use the default form.
        price = PriceFormatter.formatPrice(activity, order.shippingCost.toDouble(), false, true)
        shippingCostView.setText(price)

        val transactionCostView = requireView().findViewById<TextView>(ViewIds.textViewTransactionCost)
        price = PriceFormatter.formatPrice(activity, order.transactionCost.toDouble(), false, true)
        transactionCostView.setText(price)

        val linearLayout = requireView().findViewById<LinearLayout>(ViewIds.linearLayoutOrderItems)
        var sum = 0.0f
        // The listener can fire again on each change, so existing rows are removed first to avoid
        // duplicates.
        linearLayout.removeAllViews()

        var itemIndex = 0
        // The items are copied into an ArrayList, and the loop iterates that snapshot.
        for (item in ArrayList(order.items)) {
            val view = layoutInflater.inflate(R.layout.order_item, linearLayout, false) as LinearLayout

            val titleTextView = view.findViewById<TextView>(R.id.textViewOrderItemTitle)
            val quantityTextView = view.findViewById<TextView>(R.id.textViewOrderItemQuantity)
            val priceTextView = view.findViewById<TextView>(R.id.textViewOrderItemTotal)
            val variationsTextView = view.findViewById<TextView>(R.id.textViewOrderItemVariations)
            val variations = item.variations
            if (variations.isNotEmpty()) {
                val buffer = StringBuilder()
                var variationIndex = 0

                // Titles are joined with ",\n" between them and nothing after the last, so "Large"
                // and "Red" become "Large,\nRed".
                for(variation in variations) {
                    buffer.append(variation.title)
                    if (variationIndex < variations.size - 1) {
                        buffer.append(",\n")
                    }

                    ++variationIndex
                }

                variationsTextView.setText(buffer.toString())
            } else {
                // Each row is freshly inflated, so only the empty case needs to change visibility.
                variationsTextView.setVisibility(View.GONE)
            }

            sum += item.total
            titleTextView.setText(item.title)
            quantityTextView.setText(item.quantity.toString())
            priceTextView.setText(PriceFormatter.formatPrice(activity, item.total.toDouble(), freeIfZero = false, showPlusSign = false))
            // A separator is added before every row except the first, so 3 items produce 2
            // separators.
            if (itemIndex != 0) {
                linearLayout.addView(layoutInflater.inflate(R.layout.line_separator_px, linearLayout, false))
            }

            linearLayout.addView(view)
            itemIndex++
        }

        val totalTextView = requireView().findViewById<TextView>(ViewIds.textViewArticlesTotal)
        price = PriceFormatter.formatPrice(activity, sum.toDouble())
        totalTextView.setText(price)
    }

    companion object {
        private val TAG = "OrderFragment"
        private val ARG_ORDER_ID = "orderId"

        fun getTag():String{
            return TAG
        }
        /**
         * The id goes into the arguments bundle, which onActivityCreated reads when no saved state
         * exists.
         */
        fun newInstance(orderId:Long):OrderFragment{
            val fragment = OrderFragment()
            val args = Bundle()
            args.putLong(ARG_ORDER_ID, orderId)
            fragment.setArguments(args)
            return fragment
        }
    }
}
