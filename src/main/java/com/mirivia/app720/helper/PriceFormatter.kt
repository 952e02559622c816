/*
 * Turns a price into display text: either the localized free label, or the number with exactly two
 * decimals followed by a per-price or per-piece label.
 */
package com.mirivia.app720.helper

import android.content.Context
import com.mirivia.theswanhotelcollection.R
import java.text.DecimalFormat
import java.text.NumberFormat

object PriceFormatter {

    fun formatPrice(
        context: Context,
        price: Double,
        freeIfZero: Boolean = true,
        showPlusSign: Boolean = false,
        isPiecePrice: Boolean = false
    ): String {
        // Only an exact 0.0 counts as free. A price of 0.001 still formats, as 0.00 with the
        // label.
        return if (price == 0.0 && freeIfZero) {
            context.getString(R.string.free)
        } else {
            val textPrice = formatNumber(price, 2, 2)
            val priceLabel = context.getString(
                when (isPiecePrice) {
                    true -> {
                        R.string.sheet_piece_per_price_label_end
                    }
                    false -> {
                        R.string.sheet_price_label_end
                    }
                }
            )
            return if (showPlusSign) {
                // Negative numbers already carry the formatter's minus sign, so the plus is added
                // only for zero and above. Example: 3.5 gives +3.50.
                if (price < 0) "$textPrice $priceLabel" else "+$textPrice $priceLabel"
            } else {
                "$textPrice $priceLabel"
            }
        }
    }

    fun formatNumber(
        number: Double,
        minFractionDigit: Int,
        maxFractionDigit: Int
    ): String {
        // Uses the default locale, so separators vary, and extra digits are rounded half-even.
        val numberFormat = DecimalFormat.getNumberInstance()
        numberFormat.minimumFractionDigits = minFractionDigit
        numberFormat.maximumFractionDigits = maxFractionDigit

        return numberFormat.format(number)
    }
}
