/*
 * Lists orders in a RecyclerView. setOrders replaces the whole list and rebinds every row, and a
 * null list counts as zero items. Each inner view holder reads the adapter's activity and
 * textColor, gives its row a ripple in that color, and on bind shows the date, the combined total
 * and the order number; tapping the row opens the order detail. Through DividerProvider the same
 * one-pixel divider drawable is returned both between rows and after the last one.
 */
package com.mirivia.app720.app.features.orders

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.content.model.Order
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.OnClickManager
import com.mirivia.app720.helper.PriceFormatter
import com.mirivia.app720.helper.UiStyleHelper
import com.mirivia.app720.util.divider.DividerProvider
import com.mirivia.app720.util2.setTextOrGone
import com.mirivia.theswanhotelcollection.R

class OrderAdapter(val activity: AppActivity) : RecyclerView.Adapter<OrderAdapter.OrderViewHolder>(), DividerProvider {
    private var orders: List<Order>? = null
    /**
     * Captured once from the theme color at construction and shared by every holder.
     */
    private var textColor: Int = activity.themeColor
    private val divider = ContextCompat.getDrawable(activity, R.drawable.divider_square_1px)


    override fun onBindViewHolder(
        holder: OrderViewHolder,
        position: Int
    ) {
        // getItemCount returns 0 while orders is null, so the RecyclerView only binds positions
        // after a list has been set.
        val order = orders!!.get(position)
        holder.bind(order)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.holder_order, parent, false)
        return OrderViewHolder(view)
    }

    fun setOrders(orders: List<Order>?) {
        this.orders = orders
        // There is no diffing: every visible row is rebound even if only one order changed.
        notifyDataSetChanged()
    }

    override fun getDividerWithinGroup(position: Int): Drawable? {
        return divider
    }

    override fun getLastDivider(position: Int): Drawable? {
        return divider
    }

    override fun getItemCount(): Int {
        return orders?.size ?: 0
    }

    /**
     * Declared inner so it can read the adapter's activity and textColor.
     */
    inner class OrderViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val dateView: TextView = itemView.findViewById(ViewIds.textViewDate)
        private val totalView: TextView = itemView.findViewById(ViewIds.textViewTotal)
        private val orderNumberView: TextView = itemView.findViewById(ViewIds.textViewNumOrder)

        init {
            itemView.background = UiStyleHelper.createRippleDrawable(textColor)
        }

        fun bind(order: Order) {
            // The listener is replaced on each bind so a recycled row opens the order it currently
            // shows.
            itemView.setOnClickListener {
                OnClickManager.openOrderDetail(
                    activity,
                    order.id
                )
            }
            // A null received date passes null to setTextOrGone instead of a formatted string.
            dateView.setTextOrGone(order.dateReceived?.let{activity.mediumDateFormat.format(it)})
            // The total adds cart, shipping and transaction costs, e.g. 20 + 4.5 + 0.5 formats 25.
            // This matches the header total in OrderFragment.
            val total =
                PriceFormatter.formatPrice(activity, (order.cartTotal + order.shippingCost + order.transactionCost).toDouble())
            totalView.setText(total)
            orderNumberView.setText(activity.getString(R.string.command_x, order.id))
            orderNumberView.setTextColor(textColor)
        }
    }

}
