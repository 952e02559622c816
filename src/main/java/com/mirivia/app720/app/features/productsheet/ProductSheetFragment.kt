/*
 * Shows one product sheet, either as a bottom-sheet dialog or embedded in a parent fragment, and
 * lets the user choose one option per variation type and a quantity before adding the product to
 * the cart. On start it watches an async query of connected users, and each change reloads the
 * sheet by productId; handleSheet then either closes the screen or rebuilds the UI through
 * bindSheet. Variation rows open VariationTypeSheet, and chosen options come back through
 * addSelectedOption, which onActivityResult also calls. Every selection or quantity change goes
 * through updateBasketButton, which recomputes the total and replaces the add-to-cart click
 * handler. Listeners are removed in onStop.
 */
package com.mirivia.app720.app.features.productsheet

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.collection.LongSparseArray
import androidx.core.content.ContextCompat
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.helper.CartTotalHelper
import com.mirivia.app720.helper.PriceFormatter
import com.mirivia.app720.helper.UiStyleHelper
import com.mirivia.app720.util2.convertDpToPixel
import com.mirivia.app720.util2.toSentence
import com.mirivia.app720.util2.setTextOrGone
import com.mirivia.theswanhotelcollection.R
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.afollestad.materialdialogs.MaterialDialog
import app.content.model.ContentItem
import app.content.model.User
import app.download.isActiveAndAllowed
import io.realm.ObjectChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmObjectChangeListener
import io.realm.RealmResults

class ProductSheetFragment : BottomSheetDialogFragment() {

    /**
     * Assigned in onCreate and used by nearly every method afterwards, so nothing here may run
     * before onCreate.
     */
    private lateinit var activity: AppActivity
    /**
     * Reset to 1 by every bindSheet; the minus button never lowers it below 1.
     */
    private var quantity = 0
    /**
     * Restored from saved state or arguments; chooses between dismiss and popBackStack when
     * closing, and which fragment manager shows the variation picker.
     */
    private var openAsDialog = false

    /**
     * Kept so its change listener can be removed in onStop and before resubscribing.
     */
    private var sheetResults: RealmResults<User>? = null
    /**
     * Async sheet result whose listener calls handleSheet; replaced on each loadSheet.
     */
    private var sheetRealm: ContentItem? = null
    /**
     * Filled in onCreate; the !! there throws if neither the saved state nor the arguments hold
     * it.
     */
    private var productId = ""

    /**
     * Keyed by variation type key; a null value means that type has no option chosen yet, and
     * updateBasketButton treats it as blocking.
     */
    private val selectedOptionIds = LongSparseArray<Long?>()
    /**
     * Row view for each variation type key, so addSelectedOption can restyle the row of the chosen
     * type.
     */
    private val optionLayouts = LongSparseArray<LinearLayout?>()

    private fun bindSheet(sheet: ContentItem) {
        // Informations de la fiche
        (requireView().findViewById(ViewIds.textViewTitle) as TextView).text = sheet.subtitle
        (requireView().findViewById(ViewIds.textViewRefProduct) as TextView).setTextOrGone(sheet.reference.takeIf { it.isNotEmpty() }
            ?.let { activity.getString(R.string.sheet_ref_label_start, it) })

        // On réinitialise les données de déclinaisons à chaque affichage
        quantity = 1
        (requireView().findViewById(ViewIds.textViewQuantity) as TextView).text = quantity.toString()

        // Both maps are cleared before rebuilding; otherwise entries from a previous bind would
        // remain and still count as missing selections.
        selectedOptionIds.clear()
        optionLayouts.clear()
        (requireView().findViewById(ViewIds.linearlayoutDeclinaisons) as LinearLayout).removeAllViews()

        // Déclinaisons
        for (variationType in sheet.productVariationsTypes) {
            // Inflated against the container for layout params but not attached; it is added
            // explicitly after configuration.
            val layoutVariation = layoutInflater.inflate(
                R.layout.template_sheet_declinaison,
                requireView().findViewById(ViewIds.linearlayoutDeclinaisons), false
            ) as LinearLayout
            val backgroundColor = ContextCompat.getColor(activity, R.color.beauty_dark_gray)
            UiStyleHelper.applyBackground(
                    layoutVariation,
                    backgroundColor,
                    true,
                    UiStyleHelper.createCornerRadii(true, true, activity.convertDpToPixel(5f).toFloat()),
                    activity.convertDpToPixel(1f)
            )
            // Plays a 100 ms bounce and opens the picker for this row's type key.
            layoutVariation.setOnClickListener {
                YoYo.with(Techniques.BounceIn).duration(100).playOn(layoutVariation)
                showVariationDialog(activity, variationType.key)
            }
            (layoutVariation.findViewById(R.id.textViewVariationLabel) as TextView).text = variationType.division?.name
            // Starts every type unselected, so the cart button stays unavailable until each type
            // has an option.
            selectedOptionIds.put(variationType.key, null)
            optionLayouts.put(variationType.key, layoutVariation)
            (requireView().findViewById(ViewIds.linearlayoutDeclinaisons) as LinearLayout).addView(layoutVariation)
        }

        (requireView().findViewById(ViewIds.imageViewQuantityPlus) as ImageView).setOnClickListener {
            quantity++
            (view?.findViewById(ViewIds.textViewQuantity) as TextView?)?.text = quantity.toString()
            updateBasketButton(sheet)
        }

        (requireView().findViewById(ViewIds.imageViewQuantityMin) as ImageView).setOnClickListener {
            // Keeps the quantity at 1 or more.
            if (quantity > 1) {
                quantity--
                (view?.findViewById(ViewIds.textViewQuantity) as TextView?)?.text = quantity.toString()
                updateBasketButton(sheet)
            }
        }

        // Shows the initial total and installs the add-to-cart handler for the fresh state.
        updateBasketButton(sheet)
    }

    /**
     * Unit price is sheet.rating (0 when null) plus the weight of each chosen option, multiplied
     * by quantity. Example: rating 10, chosen weights 2 and 3, quantity 2 gives (10+2+3)*2 = 30. A
     * missing choice makes it unavailable, but the total still shows the options that are chosen.
     * The click handler is replaced on every call and captures this call's availability and option
     * ids.
     */
    fun updateBasketButton(sheet: ContentItem) {
        var price = sheet.rating ?: 0f
        var totalFragment = 0f
        var isAvailable = true
        val selectedVariationOptionIds = ArrayList<Long>()

        if (quantity > 0) {
            for (i in 0 until selectedOptionIds.size()) {
                val selectedOptionTypeId = selectedOptionIds.keyAt(i)
                val selectedOptionId = selectedOptionIds.valueAt(i)
                if (selectedOptionId == null) {
                    isAvailable = false
                } else {
                    // first throws when no type matches; keys come from bindSheet over the same
                    // sheet's types, so they match.
                    val productVariation = sheet.productVariationsTypes.first {
                        it.key == selectedOptionTypeId
                    }
                    val productVariationOption = productVariation.options.first { it.key == selectedOptionId }
                    price += productVariationOption.weight
                    selectedVariationOptionIds.add(selectedOptionId)
                }
            }
            totalFragment = quantity * price
        } else {
            // Unreachable through the buttons, since quantity stays at least 1; the total then
            // stays 0 and adding is blocked.
            isAvailable = false
        }

        (requireView().findViewById(ViewIds.buttonActionAddBasket) as Button).setOnClickListener {
            if (isAvailable) {
                // Quantity is copied so the confirmation dialog shows the added amount even though
                // bindSheet resets quantity right after.
                val selectedQuantity = quantity
                // The callback looks up the cart item for this product with exactly these option
                // ids and, if found, shows the added-to-cart dialog.
                activity.dao.cartItemRepository.addToCart(
                    productId, selectedQuantity, selectedVariationOptionIds, {
                        val insertedItem = activity.dao.cartItemRepository.queryCartItemsForSheet(
                            productId,
                            selectedVariationOptionIds
                        ).findFirst()
                        if (insertedItem != null) {
                            CartTotalHelper.showAddedToCartDialog(activity, insertedItem, selectedQuantity)
                        }
                    },
                    null
                )
                if (openAsDialog) {
                    dismiss()
                }
                // Rebinding resets quantity to 1 and clears all selections for the next add.
                bindSheet(sheet)
            } else {
                // Collects the names of the unchosen types in sheet order; the !! requires each
                // such type to have a division with a name.
                val missingOptions = ArrayList<String>()
                for (variationType in sheet.productVariationsTypes) {
                    if (selectedOptionIds[variationType.key] == null) {
                        missingOptions.add(variationType.division!!.name!!)
                    }
                }
                MaterialDialog.Builder(activity).apply {
                    this.title(getString(R.string.dialog_product_missing_options_title))
                    // The plural form is picked by the number of missing options, which are joined
                    // into one sentence with the first word lowercased.
                    this.content(
                        activity.resources.getQuantityString(
                            R.plurals.dialog_product_missing_options_content,
                            missingOptions.size,
                            missingOptions.toSentence(activity, firstLower = true) { text -> text }
                        )
                    )
                    this.cancelable(true)
                    this.positiveText(resources.getString(android.R.string.ok))
                    this.show()
                }
            }
        }

        (view?.findViewById(ViewIds.textViewProductTotal) as TextView?)?.text =
            PriceFormatter.formatPrice(activity, totalFragment.toDouble(), false)
    }

    /**
     * Saved under the same keys as the arguments, so onCreate can read either bundle the same way.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(PRODUCT_ID_KEY, productId)
        outState.putBoolean(OPEN_AS_DIALOG_KEY, openAsDialog)
    }

    override fun onStart() {
        super.onStart()
        // Subscribes on every start; onStop undoes it, so listeners exist only while the fragment
        // is started.
        subscribeToSheets()
    }

    override fun onStop() {
        // Stops change callbacks from rebinding views while the fragment is stopped.
        sheetResults?.removeAllChangeListeners()
        sheetRealm?.removeAllChangeListeners()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val checkDrawableColored = ContextCompat.getDrawable(activity, R.drawable.ic_check_black_24dp)!!.apply {
            setColorFilter(ContextCompat.getColor(activity, R.color.beauty_green), PorterDuff.Mode.SRC_ATOP)
        }

        // Gives the add-to-cart button its green background with 5 dp rounded corners and a 1 dp
        // border.
        val ourButton = requireView().findViewById(ViewIds.buttonActionAddBasket) as Button
        val backgroundColor = ContextCompat.getColor(activity, R.color.action_button_green)
        UiStyleHelper.applyBackground(
                ourButton,
                backgroundColor,
                false,
                UiStyleHelper.createCornerRadii(true, true, activity.convertDpToPixel(5f).toFloat()),
                activity.convertDpToPixel(1f)
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for the variation request code that come back OK and carry data are
        // handled.
        if (requestCode == REQUEST_CODE_VARIATION && resultCode == Activity.RESULT_OK && data != null) {
            val variationTypeId = data.getLongExtra(VARIATION_TYPE_ID_KEY, 0)
            val variationOptionId = data.getLongExtra(VARIATION_OPTION_ID_KEY, 0)
            val variationOptionTitle = data.getStringExtra(VARIATION_OPTION_TITLE_KEY) ?: ""
            // getLongExtra defaults to 0, so a result missing either id is ignored.
            if (variationOptionId != 0L && variationTypeId != 0L) {
                addSelectedOption(variationTypeId, variationOptionId, variationOptionTitle)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the host activity is not an AppActivity.
        activity = getActivity() as AppActivity
        // Saved state takes precedence over the arguments.
        val args = savedInstanceState ?: arguments
        productId = args!!.getString(PRODUCT_ID_KEY)!!
        openAsDialog = args.getBoolean(OPEN_AS_DIALOG_KEY)
    }

    /**
     * Re-queries the sheet synchronously; if it is not found, returns before recording the
     * selection.
     */
    fun addSelectedOption(sheetVariationTypeId: Long, sheetVariationOptionId: Long, variationOptionTitle: String) {
        val sheet =
            activity.dao.sheetRepository.querySheetById(productId).findFirst() ?: return
        selectedOptionIds.put(sheetVariationTypeId, sheetVariationOptionId)
        // Requires bindSheet to have created a row for this type; the !! throws otherwise.
        val layoutVariation = optionLayouts.get(sheetVariationTypeId)!!
        // A green background and a green check icon mark the row as chosen.
        val color = ContextCompat.getColor(activity, R.color.action_button_green)
        UiStyleHelper.applyBackground(
                layoutVariation,
                color,
                true,
                UiStyleHelper.createCornerRadii(true, true, activity.convertDpToPixel(5f).toFloat()),
                activity.convertDpToPixel(1f)
        )
        (layoutVariation.findViewById(R.id.textViewVariationValue) as TextView).text = variationOptionTitle
        (layoutVariation.findViewById(R.id.textViewVariationLabel) as TextView).setCompoundDrawablesWithIntrinsicBounds(
            ContextCompat.getDrawable(activity, R.drawable.ic_check_black_24dp)!!.apply {
                setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            },
            null,
            null,
            null
        )
        // Recomputes total and availability with the new selection.
        updateBasketButton(sheet)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_product, container, false) as ViewGroup
    }

    fun showVariationDialog(activity: AppActivity, variationTypeId: Long) {
        // In dialog mode the picker uses the activity's fragment manager; when embedded it uses
        // the parent's child manager, and without a parent it is not shown.
        val fm = if (openAsDialog) {
            activity.supportFragmentManager
        } else {
            parentFragment?.childFragmentManager
        }
        fm?.let {
            VariationTypeSheet.newInstance(productId, variationTypeId, this).show(it, "SheetVariationType")
        }
    }

    // Reloads the sheet each time the observed user results change
    fun subscribeToSheets() {
        // Clears earlier listeners so repeated onStart calls do not stack callbacks.
        sheetResults?.removeAllChangeListeners()
        sheetRealm?.removeAllChangeListeners()

        // The listener fires once the async query loads and again on each change; every firing
        // reloads the sheet regardless of the user data.
        sheetResults = activity.dao.salesHoursDao.queryConnectedUsers().findAllAsync()
        sheetResults?.addChangeListener(OrderedRealmCollectionChangeListener { _, _ ->
            loadSheet()
        })
    }

    fun loadSheet() {
        // Drops the listener of the previous sheet query before replacing it.
        sheetRealm?.removeAllChangeListeners()

        // findFirstAsync returns an object that loads later; the listener runs once it loads and
        // on each later change.
        sheetRealm = activity.dao.sheetRepository.querySheetById(productId).findFirstAsync()
        sheetRealm!!.addChangeListener(RealmObjectChangeListener<ContentItem> { sheet, changeSet: ObjectChangeSet? ->
            handleSheet(sheet)
        })
    }

    /**
     * Closes the screen when the sheet is invalid (not found or deleted), not active and allowed,
     * or not a product; otherwise rebuilds the UI.
     */
    private fun handleSheet(sheet: ContentItem) {
        if (!sheet.isValid() || !sheet.isActiveAndAllowed(
            ) || sheet.type != ContentItem.TYPE_PRODUCT
        ) {

            if (openAsDialog) {
                dismiss()
            } else {
                activity.supportFragmentManager.popBackStack()
            }

        } else {
            bindSheet(sheet)
        }
    }

    companion object {

        /**
         * Matched in onActivityResult and exposed through requestCodeVariation.
         */
        private const val REQUEST_CODE_VARIATION = 888

        private const val PRODUCT_ID_KEY = "sheet_product_id"
        private const val OPEN_AS_DIALOG_KEY = "openAsDialog"

        private const val VARIATION_TYPE_ID_KEY = "target_variation_type_id"
        private const val VARIATION_OPTION_ID_KEY = "target_variation_option_id"
        private const val VARIATION_OPTION_TITLE_KEY = "target_variation_option_title"

        /**
         * Stores the product id and display mode as arguments for onCreate to read.
         */
        fun newInstance(sheetProductId: String, openAsDialog: Boolean): ProductSheetFragment {
            val frag =
                ProductSheetFragment()
            val args = Bundle()
            args.putString(PRODUCT_ID_KEY, sheetProductId)
            args.putBoolean(OPEN_AS_DIALOG_KEY, openAsDialog)
            frag.arguments = args
            return frag
        }

        /**
         * Public getters expose the private request code and extra keys to other classes.
         */
        val requestCodeVariation: Int
            get() = REQUEST_CODE_VARIATION
        val variationTypeIdKey: String
            get() = VARIATION_TYPE_ID_KEY
        val variationOptionIdKey: String
            get() = VARIATION_OPTION_ID_KEY
        val variationOptionTitleKey: String
            get() = VARIATION_OPTION_TITLE_KEY
    }
}
