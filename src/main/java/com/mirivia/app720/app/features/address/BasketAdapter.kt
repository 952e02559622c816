/*
 * Shows the cart's items as RecyclerView rows where the user can open an item's sheet and raise or
 * lower its quantity. setItems stores the list and redraws everything; onCreateViewHolder inflates
 * a row and onBindViewHolder hands the item at that position to ItemHolder.bind. bind fills the
 * name, image, option lines and prices and wires the click listeners. Plus and minus both go
 * through cartItemRepository.addToCart with a delta of +1 or -1 and the row's option ids; minus at
 * quantity 1 asks for confirmation first.
 */
package com.mirivia.app720.app.features.address

import android.graphics.PorterDuff
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.OnClickManager
import com.mirivia.app720.helper.CartTotalHelper
import com.mirivia.app720.helper.ImageLoaderHelper
import com.mirivia.app720.helper.PriceFormatter
import com.mirivia.app720.util.ColorParser
import com.mirivia.app720.util.divider.DividerProvider
import com.mirivia.theswanhotelcollection.R
import com.facebook.drawee.view.SimpleDraweeView
import app.content.model.CartItem
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

class BasketAdapter(val activity: AppActivity) : RecyclerView.Adapter<BasketAdapter.ItemHolder>(), DividerProvider {
    /**
     * Stays null until setItems is called; while null, getItemCount reports 0 and onBindViewHolder
     * binds nothing.
     */
    private var items: List<CartItem>? = null
    /**
     * Read once from the app preferences when the adapter is built; each holder's init applies it.
     */
    val accentColor: Int = ColorParser.parseColor(activity.appPreferences)
    private val divider = ContextCompat.getDrawable(activity, R.drawable.divider_square_1px)

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        items?.let {
            holder.bind(it[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.holder_basket_item, parent, false)
        return ItemHolder(v)
    }

    override fun onViewRecycled(holder: ItemHolder) {
        super.onViewRecycled(holder)

        // Drops the click listener whose lambda captured the previous item's identifier; bind
        // installs a new one when the holder is reused.
        holder.infoLayout.setOnClickListener(null)
    }

    fun setItems(cartItems: List<CartItem>) {
        this.items = cartItems
        // Redraws every row, with no per-item diffing.
        notifyDataSetChanged()
    }

    /**
     * Both divider methods return this same drawable, and the padding argument is ignored.
     */
    override fun getDividerWithinGroup(position: Int) = divider

    override fun getLastDivider(padding: Int) = divider

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    inner class ItemHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val image: SimpleDraweeView = itemView.findViewById(ViewIds.imageViewItem)
        private val nameView: TextView = itemView.findViewById(ViewIds.textViewName)
        private val detailsView: TextView = itemView.findViewById(ViewIds.textViewDeclisaisons)
        val infoLayout: LinearLayout = itemView.findViewById(ViewIds.lineartLayoutCartItemInfo)
        private val pricePerPieceView: TextView = itemView.findViewById(ViewIds.textViewPriceByPiece)
        private val totalPriceView: TextView = itemView.findViewById(ViewIds.textViewPriceTotal)
        private val quantityView: TextView = itemView.findViewById(ViewIds.textViewQuantity)
        private val plusButton: ImageView = itemView.findViewById(ViewIds.imageViewPlus)
        private val minusButton: ImageView = itemView.findViewById(ViewIds.imageViewMin)

        /**
         * Runs once per holder, so the tint is not reapplied on each bind.
         */
        init {
            totalPriceView.setTextColor(accentColor)
            plusButton.drawable.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP)
            minusButton.drawable.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP)
        }

        fun bind(cartItem: CartItem) {
            quantityView.text = cartItem.quantity.toString()
            // A cart item without a content item throws here, before any view other than the
            // quantity is updated.
            val item = cartItem.contentItem ?: throw NullPointerException()
            item.let { item ->
                itemView.visibility = View.VISIBLE
                val identifier = item.identifier
                infoLayout.setOnClickListener { OnClickManager.openSheet(activity, identifier, null) }
                // Built from cartItem.options in list order; the same list is passed to the plus
                // call, the minus listener and its confirm callback.
                val ids: ArrayList<Long> = ArrayList()
                for (option in cartItem.options) {
                    ids.add(option.productVariationOptionId)
                }
                minusButton.setOnClickListener(MinusClickListener(cartItem, identifier, ids))
                plusButton.setOnClickListener { activity.dao.cartItemRepository.addToCart(identifier, 1, ids, null, null) }
                if (cartItem.options.isEmpty()) {
                    detailsView.visibility = View.GONE
                } else {
                    // One line per option, "label : value" with the value in bold
                    val builder = SpannableStringBuilder()
                    // Tracks the builder's length so the bold span can cover just the value. For
                    // example, "Size" (4) plus " : " (3) plus "L" (1) gives end 8 and a bold range
                    // of 7 to 8; on later options the newline adds 1 first.
                    var end = 0
                    for (i in 0 until cartItem.options.size) {
                        val option = cartItem.options[i]
                        if (option == null) continue

                        // The label comes from the division of the score's first item and the bold
                        // value from the score owner's name; either missing skips the option.
                        val category = option.score?.items?.firstOrNull()?.division
                        val division = category?.name

                        val group = option.score?.owner
                        val title = group?.name
                        if (division == null || title == null) continue

                        // The check uses the loop index, not whether any text has been appended
                        // yet.
                        if (i > 0) {
                            builder.append("\n")
                            end++
                        }

                        builder.append(division)
                        end += division.length
                        builder.append(" : ")
                        end += 3
                        builder.append(title)
                        end += title.length
                        builder.setSpan(StyleSpan(android.graphics.Typeface.BOLD), end - title.length, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }

                    detailsView.setText(builder, TextView.BufferType.SPANNABLE)
                    detailsView.visibility = View.VISIBLE
                }

                nameView.text = item.subtitle
                // Only the first photo flagged as main is passed; null is passed when none is
                // flagged.
                ImageLoaderHelper.loadHotelImage(activity.dao.realm, activity.getAppPreferences(), item.photos.filter { it.isMain }.firstOrNull(), image)

                // Whether prices show depends on rating being non-null, not on the price value.
                if (item.rating == null) {
                    pricePerPieceView.visibility = View.GONE
                    totalPriceView.visibility = View.GONE
                } else {
                    val unitPrice = CartTotalHelper.getUnitPrice(cartItem)

                    // A zero unit price hides only the per-piece line. The total is still shown
                    // and is formatted without freeIfZero; for example, a unit price of 2.5 and a
                    // quantity of 3 gives 7.5.
                    if (unitPrice == 0f) {
                        pricePerPieceView.visibility = View.GONE
                    } else {
                        pricePerPieceView.text = PriceFormatter.formatPrice(activity, unitPrice.toDouble(), freeIfZero = true)
                        pricePerPieceView.visibility = View.VISIBLE
                    }

                    totalPriceView.text = PriceFormatter.formatPrice(activity, (unitPrice * cartItem.quantity).toDouble())
                    totalPriceView.visibility = View.VISIBLE
                }
            }
        }

        /**
         * code is the content item's identifier, captured when the row is bound.
         */
        private inner class MinusClickListener internal constructor(private val cartItem: CartItem, private val code: String, private val ids: ArrayList<Long>) : View.OnClickListener {
            override fun onClick(v: View) {
                // At quantity 1 the decrement waits for a confirmation dialog; any higher quantity
                // is decremented immediately.
                if (cartItem.quantity == 1) {
                    val builder = MaterialDialog.Builder(activity)
                    builder.title(activity.getString(R.string.confirmation))
                    builder.content(activity.getString(R.string.delete_basket_item))
                    builder.cancelable(true)
                    builder.positiveText(activity.resources.getString(android.R.string.ok))
                    builder.negativeText(activity.resources.getString(android.R.string.cancel))
                    builder.onPositive(ConfirmDeleteListener())
                    builder.show()
                } else {
                    activity.dao.cartItemRepository.addToCart(code, -1, ids, null, null)
                }
            }

            private inner class ConfirmDeleteListener : MaterialDialog.SingleButtonCallback {
                override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                    // Sends the same -1 call as the direct path, and only from the positive
                    // button; cancelling or dismissing the dialog leaves the cart unchanged.
                    activity.dao.cartItemRepository.addToCart(code, -1, ids, null, null)
                }
            }
        }
    }
}
