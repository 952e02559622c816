/*
 * Shows the options of one variation type as a tappable list and reports the option the user
 * picks. Each row shows the option owner's name and the option weight formatted as a price. A tap
 * plays a short bounce and then passes the option key and title to the callback given to the
 * constructor. The list stays empty until setOptions is called, and each call replaces the whole
 * list and redraws it.
 */
package com.mirivia.app720.app.features.productsheet

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.content.model.Score
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.helper.PriceFormatter
import com.mirivia.app720.helper.UiStyleHelper
import com.mirivia.app720.util.ColorParser
import com.mirivia.app720.util.divider.DividerProvider
import com.mirivia.app720.util2.setTextOrGone
import com.mirivia.theswanhotelcollection.R
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

class VariationOptionAdapter(var activity: AppActivity, val optionSelectedCallback: (Long, String) -> Unit) : RecyclerView.Adapter<VariationOptionAdapter.OptionViewHolder>(), DividerProvider {
    /**
     * Stays null until setOptions runs, so getItemCount returns 0 and no row is bound before then.
     */
    private var options: List<Score>? = null
    val themeColor = ColorParser.parseColor(activity.appPreferences)

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        options?.let { holder.bind(it[position]) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.holder_sheet_variation_option, parent, false)
        return OptionViewHolder(view)
    }

    /**
     * Swaps the list in place of the old one and redraws every row, because notifyDataSetChanged
     * carries no finer change information.
     */
    fun setOptions(sheetVariationOptions: List<Score>) {
        this.options = sheetVariationOptions
        notifyDataSetChanged()
    }

    override fun getDividerWithinGroup(position: Int): Drawable? = ContextCompat.getDrawable(activity, R.drawable.divider_square_1px)

    override fun getItemCount() = options?.size ?: 0

    inner class OptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val titleView: TextView = itemView.findViewById(ViewIds.textViewTitle)
        private val priceView: TextView = itemView.findViewById(ViewIds.textViewPrice)

        init {
            // The ripple depends only on the theme colour, so it is set once per holder and not
            // again on each rebind.
            itemView.background = UiStyleHelper.createRippleDrawable(themeColor)
        }

        fun bind(sheetVariationOption: Score) {
            // When the owner is null, setTextOrGone receives a null title.
            val title = sheetVariationOption.owner?.name
            titleView.setTextOrGone(title)
            priceView.text = PriceFormatter.formatPrice(activity, sheetVariationOption.weight.toDouble(), false, true)

            // The key is captured at bind time, so a recycled row that is rebound reports its new
            // option.
            val id = sheetVariationOption.key
            itemView.setOnClickListener { view ->
                YoYo.with(Techniques.BounceIn)
                        .duration(200)
                        .playOn(view)
                // report the selection once the bounce animation has played
                view.postDelayed({
                    // The 200 ms delay equals the animation duration, so the callback fires after
                    // the bounce ends; a null title is sent as an empty string.
                    optionSelectedCallback.invoke(id, title ?: "")
                }, 200)
            }
        }
    }
}
