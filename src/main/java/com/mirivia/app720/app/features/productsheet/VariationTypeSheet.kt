/*
 * A dialog that lists the options of one variation type of a product and sends the chosen option
 * back to the fragment that opened it. newInstance stores the product id and type id in the
 * arguments and sets the target fragment; onCreate reads them back, preferring saved state. On
 * each resume it runs an async query of connected users, and every change to that result reloads
 * the product by id. updateFromSheet then either dismisses the dialog or fills in the title and
 * the options list. Realm listeners are removed before new ones are added and again in onDestroy,
 * so at most one of each is active.
 */
package com.mirivia.app720.app.features.productsheet

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.download.isActiveAndAllowed
import app.content.model.Category2
import app.content.model.ContentItem
import app.content.model.User
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.util.ColorParser
import com.mirivia.app720.util.divider.DividerItemDecoration
import com.mirivia.app720.util2.setTextOrGone
import com.mirivia.theswanhotelcollection.R
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmObjectChangeListener
import io.realm.RealmResults

class VariationTypeSheet : DialogFragment() {
    companion object {
        private val PRODUCT_ID_KEY = "sheet_product_id"
        private val VARIATION_TYPE_ID_KEY = "variation_type_id"

        fun newInstance(sheetProductId: String, variationTypeId: Long, fragment: ProductSheetFragment): VariationTypeSheet {
            val sheet = VariationTypeSheet()
            val bundle = Bundle()
            bundle.putString(PRODUCT_ID_KEY, sheetProductId)
            bundle.putLong(VARIATION_TYPE_ID_KEY, variationTypeId)
            // The request code set here is read back as targetRequestCode when the pick is
            // delivered to the target.
            sheet.setTargetFragment(fragment, ProductSheetFragment.requestCodeVariation)
            sheet.arguments = bundle
            return sheet
        }
    }

    /**
     * Assigned in onCreate, so the lazy adapter and the queries must not be used before then.
     */
    lateinit var activity: AppActivity


    var variationTypeId = 0L
        private set
    private var themeColor = 0

    private var sheetProductId = ""
    private var typeResults: RealmResults<User>? = null
    private var sheetRealm: ContentItem? = null

    /**
     * Built on first use in onViewCreated, after activity is set. The callback calls the target's
     * onActivityResult directly with RESULT_OK and an intent holding the type id, option id and
     * title. The dialog is dismissed whether or not a target exists.
     */
    val adapter: VariationOptionAdapter by lazy {
        VariationOptionAdapter(activity, { variationOptionId, variationOptionTitle ->
            targetFragment?.let { fragment ->
                val intent = Intent().apply {
                    putExtra(ProductSheetFragment.variationTypeIdKey, variationTypeId)
                    putExtra(ProductSheetFragment.variationOptionIdKey, variationOptionId)
                    putExtra(ProductSheetFragment.variationOptionTitleKey, variationOptionTitle)
                }
                fragment.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
                dismiss()
            } ?: dismiss()
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity = getActivity() as AppActivity
        themeColor = ColorParser.parseColor(activity.appPreferences)

        // Saved state wins over the arguments, and onSaveInstanceState writes the same two keys,
        // so the values survive recreation.
        val args = savedInstanceState ?: arguments
        if (args == null)
            throw NullPointerException()
        sheetProductId = args.getString(PRODUCT_ID_KEY) ?: throw NullPointerException()
        // getLong returns 0 when the key is absent.
        variationTypeId = args.getLong(VARIATION_TYPE_ID_KEY)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString(PRODUCT_ID_KEY, sheetProductId)
        outState.putLong(VARIATION_TYPE_ID_KEY, variationTypeId)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume; subscribeToSheet first drops the old listeners, so repeated
        // resumes do not stack them.
        subscribeToSheet()
    }

    override fun onDestroy() {
        // Detaching here stops callbacks from reaching a destroyed fragment, where requireView and
        // dismiss would fail.
        typeResults?.removeAllChangeListeners()
        sheetRealm?.removeAllChangeListeners()

        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(ViewIds.recyclerViewOptions).adapter = adapter
        requireView().findViewById<RecyclerView>(ViewIds.recyclerViewOptions).addItemDecoration(DividerItemDecoration(adapter))

        requireView().findViewById<TextView>(ViewIds.textViewTitle)
                .setBackgroundColor(themeColor)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.fragment_sheet_variation_type, container, false)
    }

    fun subscribeToSheet() {
        typeResults?.removeAllChangeListeners()
        sheetRealm?.removeAllChangeListeners()

        // The user rows themselves are never shown. Any change to this result, including the first
        // async load, only triggers loadSheet, so the product is re-read whenever connected users
        // change.
        typeResults = activity.dao.salesHoursDao
                .queryConnectedUsers()
                .findAllAsync()
                ?.apply {
                    addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<User>> { _, _ -> loadSheet() })
                }

    }

    fun loadSheet() {
        sheetRealm?.removeAllChangeListeners()

        // When the product is not found, the sheet is dismissed.
        sheetRealm = (activity.dao.sheetRepository
                .querySheetById(sheetProductId)
                .findFirst() as ContentItem?)
                ?.apply {
                    addChangeListener(RealmObjectChangeListener<ContentItem> { sheet, _ -> updateFromSheet(sheet) })
                    // a synchronously found object gets no first callback: show it now
                    updateFromSheet(this)
                }
        if (sheetRealm == null)
            dismiss()
    }

    // closes the sheet when it is gone, not a product, or its variation type has no options
    private fun updateFromSheet(sheet: ContentItem) {
        // isValid turns false once the object is deleted from Realm; such a sheet, or one that is
        // inactive or not a product, closes the dialog.
        if (!sheet.isValid
                || !sheet.isActiveAndAllowed()
                || sheet.type != ContentItem.TYPE_PRODUCT) {
            dismiss()
        } else {
            // The type is found by key. For example, with variationTypeId 5 and types keyed 3 and
            // 7, nothing matches and the dialog is dismissed.
            sheet.productVariationsTypes.firstOrNull { it.key == variationTypeId }
                    ?.let {
                        if (it.scores.isEmpty()) {
                            dismiss()
                        } else {
                            showVariationType(it)
                        }
                    }
                    ?: dismiss()
        }
    }

    private fun showVariationType(variationType: Category2) {
        requireView().findViewById<TextView>(ViewIds.textViewTitle).setTextOrGone(variationType.division?.name)
        // toList copies the Realm list into a plain list, which the adapter keeps until the next
        // update.
        adapter.setOptions(variationType.scores.toList())
    }
}
