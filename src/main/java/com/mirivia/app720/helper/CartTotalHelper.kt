/*
 * Computes cart prices and shows the dialogs for adding to the cart and for finishing an order.
 * Prices build up in layers: getUnitPrice feeds getLineTotal, which feeds getSubtotal, and both
 * total methods start from getSubtotal before adding fees. The dialogs read and change app state
 * through AppActivity. The order-complete dialog empties the cart before it appears, and its
 * button callback pops the fragment stack back to home.
 */
package com.mirivia.app720.helper

import android.graphics.PorterDuff
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.OnClickManager
import com.mirivia.app720.app.features.home.HomeFragment
import com.mirivia.app720.util2.popStackUntilSpecificFragment
import com.mirivia.theswanhotelcollection.R
import app.content.model.CartItem
import app.content.model.Shipping

object CartTotalHelper {
    // Callers reach this object as CartTotalHelper.instance
    val instance: CartTotalHelper get() = this

    /**
     * Unit price of a cart item, options included
     */
    fun getUnitPrice(cartItem: CartItem): Float {
        // contentItem and the score of every non-null option must be non-null, or this throws. A
        // missing rating counts as 0. Example: rating 10 with option weights 2 and 1.5 gives 13.5.
        var unitPrice: Float = cartItem.contentItem!!.rating ?: 0f
        for (option in cartItem.options.filterNotNull()) {
            unitPrice += option.score!!.weight
        }
        return unitPrice
    }

    fun getLineTotal(cartItem: CartItem): Float {
        // With a unit price of 13.5 and a quantity of 2, the line total is 27.
        return getUnitPrice(cartItem) * cartItem.quantity
    }

    /**
     * Subtotal
     * @param cartItems
     */
    fun getSubtotal(cartItems: List<CartItem>): Float {
        // An empty list gives 0.
        var subtotal = 0f
        for (i in cartItems.indices) {
            subtotal += getLineTotal(cartItems[i])
        }
        return subtotal
    }

    /**
     * Get total for optional shipping
     * @param cartItemsFiltered
     * @param shipping
     */
    fun getTotalWithOptionalFee(cartItemsFiltered : List<CartItem>, shipping: Shipping?): Float {
        // The subtotal is returned unchanged when shipping is null, when the fee is null or zero,
        // or when the subtotal is at or above the threshold. Example: a fee of 5 with a threshold
        // of 50 turns a subtotal of 27 into 32. A subtotal of 50 stays 50, because the comparison
        // is strict.
        var subtotal = getSubtotal(cartItemsFiltered)
        if (shipping != null) {
            val shippingFee = shipping.shippingFee
            val shippingThreshold = shipping.shippingThreshold
            if (shippingFee != null &&
                shippingFee != 0f &&
                (shippingThreshold == null || subtotal < shippingThreshold)
            ) {
                subtotal += shippingFee
            }
        }
        return subtotal
    }

    /**
     * Get total with shipping
     * @param cartItemsFiltered
     * @param shipping
     * @param delivery
     */
    fun getTotalWithShipping(
        cartItemsFiltered : List<CartItem>,
        shipping: Shipping,
        delivery: Boolean
    ): Float {
        val subtotal = getSubtotal(cartItemsFiltered)
        val shippingFee = shipping.shippingFee
        val shippingThreshold = shipping.shippingThreshold
        val optionalShippingFee = shipping.optionalFee
        val optionalShippingThreshold = shipping.optionalThreshold
        // The base fee follows the same rule as in getTotalWithOptionalFee. Here shipping itself
        // must not be null.
        var total = subtotal
        if (shippingFee != null &&
            shippingFee != 0f &&
            (shippingThreshold == null || subtotal < shippingThreshold)
        ) {
            total += shippingFee
        }
        // Both thresholds are checked against the subtotal without fees
        if (delivery &&
            optionalShippingFee != null &&
            optionalShippingFee != 0f &&
            (optionalShippingThreshold == null || subtotal < optionalShippingThreshold)
        ) {
            // The optional fee applies only when delivery is true. Take a base fee of 5 with
            // threshold 50, an optional fee of 3 with threshold 40, and a subtotal of 27. A
            // delivery order totals 35, and without delivery the total is 32.
            total += optionalShippingFee
        }
        return total
    }

    /**
     * Add to cart dialog
     * @param cartItem Cart item
     * @param quantityAddedToCart Quantity added to cart
     */
    fun showAddedToCartDialog(
        activity: AppActivity,
        cartItem: CartItem,
        quantityAddedToCart: Int
    ) {
        val item = cartItem.contentItem
        // Nothing is shown when the cart item has no content item or when the added quantity is
        // not positive.
        if (item != null && quantityAddedToCart > 0) {
            val builder = MaterialDialog.Builder(activity)
            val drawable = ContextCompat.getDrawable(activity,
                R.drawable.ic_done_black_24dp)!!
            // SRC_ATOP paints the colour over the icon's opaque pixels only, so the icon keeps its
            // shape.
            drawable.setColorFilter(
                ContextCompat.getColor(activity, R.color.beauty_green),
                PorterDuff.Mode.SRC_ATOP
            )
            builder.icon(
                drawable
            )
            // quantityAddedToCart chooses the plural form and also fills the string's placeholder.
            builder.title(
                activity.resources.getQuantityString(
                    R.plurals.cart_item_added,
                    quantityAddedToCart,
                    quantityAddedToCart
                )
            )
            builder.content(
                item.subtitle
                        + " "
                        + activity.getString(R.string.add_to_basket)
                        + "\n"
                        + activity.getString(R.string.current_quantity)
                        + " : "
                        + cartItem.quantity
            )
            builder.negativeText(activity.getString(R.string.continue_shopping))

            // Without the reservable preference, the dialog offers only the continue-shopping
            // button.
            if (activity.getAppPreferences().isReservable) {
                builder.positiveText(activity.getString(R.string.go_to_cart))
                builder.onPositive(OpenCartClickListener(activity))
            }
            builder.show()
        }
    }

    /**
     * Order completed dialog
     */
    fun showOrderCompleteDialog(activity: AppActivity) {
        // Clear the cart
        activity.dao.cartItemRepository.clearCart()
        // The update check runs only when updateLifecycle is set.
        if (activity.updateLifecycle != null) {
            activity.updateLifecycle!!.performUpdateCheck()
        }
        val builder = MaterialDialog.Builder(activity)
        builder.title(activity.getString(R.string.thanks))
        builder.content(activity.getString(R.string.thanks_for_this_order))
        builder.negativeText(activity.getString(R.string.close))
        builder.positiveText(activity.getString(R.string.history))
        builder.cancelable(true)
        // onAny sends both buttons to the same callback, which tells them apart by the action.
        builder.onAny(OpenHistoryClickListener(activity))
        builder.show()
    }

    /**
     * Positive button callback that opens the cart
     */
    private class OpenCartClickListener(private val activity: AppActivity
    ) : MaterialDialog.SingleButtonCallback {
        override fun onClick(dialog: MaterialDialog, which: DialogAction) {
            // Opens the reservation form whichever action fires. The callback is attached only as
            // the positive action.
            OnClickManager.openReservationForm(activity)
        }
    }

    /**
     * Button callback that pops back to the home fragment, then opens the order history on the positive button
     */
    private class OpenHistoryClickListener(private val activity: AppActivity) : MaterialDialog.SingleButtonCallback {
        override fun onClick(dialog: MaterialDialog, which: DialogAction) {
            val fragmentManager = activity.supportFragmentManager
            // This runs for either button before any navigation, so the order history opens on top
            // of the home fragment.
            fragmentManager.popStackUntilSpecificFragment(
                HomeFragment.tag, false, true
            )
            when (which) {
                // Only the positive button opens the orders screen. The negative button leaves the
                // user on home.
                DialogAction.POSITIVE -> OnClickManager.openOrders(activity)
                else -> {
                }
            }
        }
    }
}
