/*
 * Shows the payment step of checkout and submits the order. onCreate loads the shipping id and
 * delivery address from saved state or the launch arguments. onResume starts three Realm
 * observers: the connected-user observer starts the cart observer, and the shipping observer draws
 * the payment options. Each observer leaves the screen when its data no longer fits. The chosen
 * paymentType is shared by the option views, the total and the command button. The command button
 * checks its inputs, turns the cart into a JSON item list, sends it through App360Api.submitOrder
 * and shows a dialog or opens a payment page depending on the returned status.
 */
package com.mirivia.app720.app.features.address

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.mirivia.app720.api.App360Api
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.OnClickManager
import com.mirivia.app720.app.features.address.PaymentFragment.PaymentType.NO_PAYMENT
import com.mirivia.app720.app.features.address.PaymentFragment.PaymentType.PAYMENT_APP
import com.mirivia.app720.app.features.address.PaymentFragment.PaymentType.PAYMENT_REMOVAL
import com.mirivia.app720.util2.convertDpToPixel as dpToPx
import com.mirivia.app720.util2.hideSoftKeyboard
import com.mirivia.app720.util2.setTextOrGone
import com.mirivia.app720.helper.CartTotalHelper
import com.mirivia.app720.helper.LocaleHelper
import com.mirivia.app720.helper.PriceFormatter
import com.mirivia.app720.helper.UiStyleHelper
import com.mirivia.app720.util.ColorParser
import com.mirivia.theswanhotelcollection.R
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.afollestad.materialdialogs.MaterialDialog
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmObjectChangeListener
import io.realm.RealmResults
import kotlinx.android.synthetic.main.fragment_payment.*
import org.json.JSONArray
import org.json.JSONObject
import app.content.model.CartItem
import app.content.model.Shipping
import app.content.model.User
import app.download.groupsAllowedForCartItems as filterCartItemsByGroups
import timber.log.Timber
import java.util.Locale

class PaymentFragment : Fragment() {

    /**
     * Assigned in onCreate from the host activity, so no other member may run before onCreate;
     * every database query, string lookup and dialog goes through it.
     */
    lateinit var activity: AppActivity

    /**
     * Kept so observeCartItems and onPause can remove this query's listeners before it is replaced
     * or the screen pauses.
     */
    private var cartItemsResult: RealmResults<CartItem>? = null
    /**
     * Async handle from observeShipping, kept only so its listener can be removed later.
     */
    private var shippingHandle: Shipping? = null
    private var usersResult: RealmResults<User>? = null
    /**
     * Stays 0 if no bundle supplies it. It filters every Shipping query here and is also sent as
     * the order's deliveryDate.
     */
    private var shippingId: Long = 0
    /**
     * Address fields are assigned only in onCreate from a bundle, so the fragment must be built
     * through newInstance or restored from saved state; reading an unassigned lateinit throws.
     */
    private lateinit var street: String
    private lateinit var street2: String
    private lateinit var zipCode: String
    private lateinit var locality: String
    private lateinit var country: String
    private lateinit var phoneNumber: String
    private lateinit var lastName: String
    private lateinit var firstName: String
    /**
     * Only the value restored from saved state; onViewCreated copies it into the notes field, and
     * later edits are read from the field itself.
     */
    private var notes = ""
    /**
     * Parsed from app preferences in onCreate and used only for the shipping fee text.
     */
    private var textColor: Int = 0


    /**
     * Mirrors the keys newInstance writes, plus the notes. Notes are taken from the live text
     * field, not the notes property, so unsent edits survive; with no view it saves an empty
     * string.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.apply {
            putLong(BUNDLE_SHIPPING_ID, shippingId)
            putString(BUNDLE_STREET, street)
            putString(BUNDLE_STREET2, street2)
            putString(BUNDLE_POSTAL_CODE, zipCode)
            putString(BUNDLE_LOCALITY, locality)
            putString(BUNDLE_COUNTRY, country)
            putString(BUNDLE_PHONE_NUMBER, phoneNumber)
            putString(BUNDLE_LAST_NAME, lastName)
            putString(BUNDLE_FIRST_NAME, firstName)
            putString(BUNDLE_NOTES, view?.findViewById<android.widget.EditText>(R.id.editTextNotes)?.text?.toString() ?: "")
        }
    }

    /**
     * Restarts observation on every resume because onPause detaches all listeners.
     */
    override fun onResume() {
        super.onResume()
        activity.findViewById<TextView>(R.id.textViewToolbarTitle).text = activity.getString(R.string.payment)
        observeUsers()
        observeShipping()
    }

    /**
     * Listeners are removed before the view can go away, so no Realm callback updates views or
     * pops the back stack while paused.
     */
    override fun onPause() {
        usersResult?.removeAllChangeListeners()
        cartItemsResult?.removeAllChangeListeners()
        shippingHandle?.removeAllChangeListeners()
        super.onPause()
        activity.hideSoftKeyboard()
    }

    /**
     * Styles the command button and wires the submit flow. The payment option views are filled
     * later by updatePaymentViews once the shipping query loads.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new view starts with no mode chosen until updatePaymentViews preselects one or the
        // user taps an option.
        paymentType = NO_PAYMENT

        val commandButton = buttonCommand
        val color = ContextCompat.getColor(activity, R.color.action_button_green)
        // Rounded corners of 5 dp for the button background, with a 1 dp value passed alongside.
        val fs = UiStyleHelper.createCornerRadii(true, true, activity.dpToPx(5f).toFloat())
        UiStyleHelper.applyBackground(commandButton, color, false, fs, activity.dpToPx(1f))

        // Notes
        editTextNotes.setText(notes)

        // Order matters: payment mode, then data, then required notes, then the network call. Each
        // early exit re-enables the button, and the response callback re-enables it after the
        // request.
        buttonCommand.setOnClickListener {
            // Disabled first so repeated taps cannot send the same order twice while checks or the
            // request are in progress.
            buttonCommand.isEnabled = false
            // NO_PAYMENT means neither option was chosen or preselected; the user gets a dialog
            // and a 500 ms shake instead of a request.
            if (paymentType != PAYMENT_APP && paymentType != PAYMENT_REMOVAL) {
                MaterialDialog.Builder(activity)
                        .title(activity.getString(R.string.choose_payment_mode_title))
                        .content(activity.getString(R.string.choose_payment_mode))
                        .positiveText(resources.getString(android.R.string.ok))
                        .cancelable(true)
                        .show()
                YoYo.with(Techniques.Shake).duration(500).playOn(buttonCommand)
                buttonCommand.isEnabled = true
                return@setOnClickListener
            }
            val appId = activity.getAppPreferences().localId
            val notes = this.editTextNotes.text.toString()
            val pay = paymentType == PAYMENT_APP
            // Re-queried synchronously instead of reading shippingHandle, so the shipping must
            // still be active at submit time.
            val shipping = activity.dao.realm.where(Shipping::class.java)
                    .equalTo("id", shippingId)
                    .equalTo("active", true)
                    .findFirst()
            // Filtered the same way as in the observers, so the order contains exactly the items
            // the total was shown for.
            val cartItems = activity.dao.cartItemRepository.queryActiveSheetItems().findAll().filterCartItemsByGroups()
            val user = activity.dao.salesHoursDao.queryConnectedUsers().findFirst()
            // The connected user's id as text; null when no user is connected.
            val account = user?.id?.toString()

            // Missing shipping, an empty cart or no account end the tap silently, with the button
            // re-enabled.
            if (shipping == null || cartItems.isEmpty() || account == null) {
                buttonCommand.isEnabled = true
                return@setOnClickListener
            }
            // Whitespace-only notes count as empty when the shipping method requires notes.
            if (shipping.notesRequired && notes.isBlank()) {
                // Error
                MaterialDialog.Builder(activity)
                        .title(activity.getString(R.string.field_required))
                        .content(activity.getString(R.string.complete_further_information))
                        .positiveText(resources.getString(android.R.string.ok))
                        .cancelable(true)
                        .show()
                buttonCommand.isEnabled = true
                return@setOnClickListener
            }

            // Send the order if everything is ok
            val progressDialog = MaterialDialog.Builder(activity)
                    .progress(true, 100)
                    .title(activity.getString(R.string.pending_order))
                    .content(activity.getString(R.string.pleas_wait))
                    .cancelable(false)
                    .show()

            // The subtotal ignores the payment mode; the grand total receives the pay flag, so it
            // can differ between app payment and removal.
            val total = CartTotalHelper.getSubtotal(cartItems)
            val grandTotal = CartTotalHelper.getTotalWithShipping(cartItems, shipping, pay)

            // One JSON object per cart item with id, name, quantity, reference, type and unit
            // price, plus a variations object only when it has entries.
            val cartList = JSONArray()
            for (cartItem in cartItems) {
                val item = JSONObject()
                // Each cart item must have linked content; the non-null assertion throws
                // otherwise.
                val content = cartItem.contentItem!!
                item.put("id", content.id)
                item.put("name", content.title)
                item.put("quantity", cartItem.quantity)
                item.put("ref", content.reference)
                item.put("type", content.type)
                item.put("price", CartTotalHelper.getUnitPrice(cartItem))

                val variations = JSONObject()
                for (option in cartItem.options) {
                    val variationValue = option.score!!
                    val variationName = option.score!!
                    val variationValueName = variationName.owner!!
                    val variation = variationValue.items!!
                    val varCategory = variation.first()!!
                    val variationCategory = varCategory.division!!
                    // The key joins the category name and the value name, for example "Size: L",
                    // and maps to the option's weight; a repeated key overwrites the earlier
                    // entry.
                    variations.put("${variationCategory.name}: ${variationValueName.name}", variationValue.weight)
                }
                if (variations.length() > 0) {
                    item.put("variations", variations)
                }
                cartList.put(item)
            }
            // Logs the item list indented by two spaces; the compact form built next is what gets
            // sent.
            Timber.tag(TAG).d(cartList.toString(2))
            val language = Locale.getDefault().language
            val deliveryDate = shippingId.toString()
            val items = cartList.toString()
            // The address fields are sent exactly as received in onCreate; this screen never edits
            // them.
            val payMode = App360Api.submitOrder(
                    appId.toString(),
                    language,
                    account,
                    pay,
                    deliveryDate,
                    items,
                    notes,
                    total.toString(),
                    grandTotal.toString(),
                    street,
                    street2,
                    zipCode,
                    locality,
                    country,
                    firstName,
                    lastName,
                    phoneNumber,
                    LocaleHelper.getLocaleCode()
            )

            // Runs when the request finishes. The button is looked up through the view because the
            // view may already be gone.
            payMode.responseString { _, _, result ->
                view?.findViewById<android.widget.Button>(R.id.buttonCommand)?.isEnabled = true
                progressDialog.dismiss()
                // Destructures into the response body and the error; only a body with no error is
                // parsed.
                val (strResult, error) = result
                if (error == null && strResult != null) {
                    Timber.tag(TAG).i(strResult)

                    var status: String? = null
                    var paymentUrl: String? = null
                    // The two modes read different response shapes: app payment reads a top-level
                    // status and links.paymentUrl, while removal reads response.status.
                    // getJSONObject throws if the named object is absent.
                    if (pay) {
                        val objResult = JSONObject(strResult)
                        if (objResult.length() != 0) {
                            status = objResult.optString("status")
                            val linkObj = objResult.getJSONObject("links")
                            if (linkObj.length() != 0) {
                                paymentUrl = linkObj.optString("paymentUrl")
                            }
                        }
                    } else {
                        val objResult = JSONObject(strResult)
                        val responseObj = objResult.getJSONObject("response")
                        if (responseObj.length() > 0) {
                            status = responseObj.optString("status")
                        }
                    }
                    // A null status, such as from an empty pay response, shows no dialog at all.
                    if (status != null) {
                        when (status) {
                            "ok" -> {
                                CartTotalHelper.showOrderCompleteDialog(activity)
                            }
                            "open" -> {
                                // Status "open" means the order waits for payment, so the returned
                                // payment page is opened inside the app.
                                if (paymentUrl != null) {
                                    OnClickManager.openUrl(activity, paymentUrl, activity.getString(R.string.payment), false, false, true)
                                } else {
                                    Timber.tag(TAG).e("Link is null in status 'open'")
                                }
                            }
                            "missing_parameters" -> {
                                MaterialDialog.Builder(activity)
                                        .content(R.string.fields_missing)
                                        .iconRes(R.drawable.ic_error_outline_black_24dp)
                                        .positiveText(android.R.string.ok)
                                        .show()
                            }
                            "failed" -> {
                                MaterialDialog.Builder(activity)
                                        .content(R.string.command_failed)
                                        .iconRes(R.drawable.ic_error_outline_black_24dp)
                                        .positiveText(android.R.string.ok)
                                        .show()
                            }
                            else -> {
                                MaterialDialog.Builder(activity)
                                        .content(R.string.error_unknown)
                                        .iconRes(R.drawable.ic_error_outline_black_24dp)
                                        .positiveText(android.R.string.ok)
                                        .show()
                            }
                        }
                    }
                } else {
                    // Unavailable to connect to server
                    MaterialDialog.Builder(activity)
                            .content(R.string.unavailable_internet)
                            .iconRes(R.drawable.ic_error_outline_black_24dp)
                            .positiveText(android.R.string.ok)
                            .show()
                }
            }
        }
    }

    /**
     * Called only from the user observer. The async query's listener fires on first load and on
     * each change; if no item survives the group filter it leaves the screen, otherwise it
     * refreshes the total.
     */
    private fun observeCartItems() {
        // Detaching first keeps repeated calls from stacking listeners on an old result.
        cartItemsResult?.removeAllChangeListeners()
        cartItemsResult = activity.dao.cartItemRepository.queryActiveSheetItems().findAllAsync()
        cartItemsResult?.addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<CartItem>> { cartItems, changeSet ->
            val filteredCartItems = cartItems.filterCartItemsByGroups()
            if (filteredCartItems.isEmpty()) {
                activity.supportFragmentManager.popBackStack()
            } else {
                updateTotal()
            }
        })
    }

    /**
     * The asynchronous first-match query calls the listener once loaded and after each change to
     * the row.
     */
    private fun observeShipping() {
        shippingHandle?.removeAllChangeListeners()
        shippingHandle = activity.dao.realm.where(Shipping::class.java)
                .equalTo("active", true)
                .equalTo("id", shippingId)
                .findFirstAsync()
        shippingHandle?.addChangeListener(RealmObjectChangeListener<Shipping> { shipping, changeSet ->
            if (shipping.isValid() && shipping.isLoaded()) {
                updatePaymentViews(shipping)
            } else {
                activity.supportFragmentManager.popBackStack()
            }
        })
    }

    /**
     * Exactly one connected user is required: zero or several leave the screen. Each user change
     * restarts cart observation, which is why the cart listeners are removed here too.
     */
    private fun observeUsers() {
        cartItemsResult?.removeAllChangeListeners()
        usersResult?.removeAllChangeListeners()
        usersResult = activity.dao.salesHoursDao.queryConnectedUsers().findAllAsync()
        usersResult?.addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<User>> { users, changeSet ->
            if (users.size == 1) {
                observeCartItems()
            } else {
                activity.supportFragmentManager.popBackStack()
            }
        })
    }

    /**
     * Shared by updatePaymentViews, updateTotal and the command button; the total and the button
     * label follow it.
     */
    private var paymentType = NO_PAYMENT

    enum class PaymentType {
        NO_PAYMENT,
        PAYMENT_REMOVAL,
        PAYMENT_APP
    }

    /**
     * Saved state wins over the arguments, so the address survives recreation. Notes exist only in
     * saved state because newInstance does not write them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as AppActivity
        textColor = ColorParser.parseColor(activity.appPreferences)
        (savedInstanceState ?: arguments)?.let { args ->
            shippingId = args.getLong(BUNDLE_SHIPPING_ID)
            street = args.getString(BUNDLE_STREET, "")
            street2 = args.getString(BUNDLE_STREET2, "")
            zipCode = args.getString(BUNDLE_POSTAL_CODE, "")
            locality = args.getString(BUNDLE_LOCALITY, "")
            country = args.getString(BUNDLE_COUNTRY, "")
            phoneNumber = args.getString(BUNDLE_PHONE_NUMBER, "")
            lastName = args.getString(BUNDLE_LAST_NAME, "")
            firstName = args.getString(BUNDLE_FIRST_NAME, "")
            notes = args.getString(BUNDLE_NOTES, "")
        }
    }

    /**
     * Recomputed from fresh synchronous queries each time. With no active shipping or an empty
     * filtered cart, the total is hidden (INVISIBLE keeps its space) and nothing is formatted.
     */
    fun updateTotal() {
        val shipping = activity.dao.realm.where(Shipping::class.java)
                .equalTo("active", true)
                .equalTo("id", shippingId)
                .findFirst()
        val cartItems = activity.dao.cartItemRepository.queryActiveSheetItems().findAll().filterCartItemsByGroups()
        if (shipping == null || cartItems.isEmpty()) {
            textViewTotal.visibility = INVISIBLE
            return
        } else {
            textViewTotal.visibility = VISIBLE
        }
        // Uses the current paymentType, so callers must set the mode before calling to get the
        // matching total.
        val pay = paymentType == PAYMENT_APP
        val grandTotal = CartTotalHelper.getTotalWithShipping(cartItems, shipping, pay)
        textViewTotal.text = PriceFormatter.formatPrice(activity, grandTotal.toDouble(), true, false, false)
    }

    /**
     * Resets to no mode, then shows each enabled option. If only one is enabled it is preselected;
     * if both are, tapping a row selects it; if neither is, both rows are hidden and the command
     * button will show the choose-mode dialog.
     */
    private fun updatePaymentViews(shipping: Shipping) {
        buttonCommand.text = activity.getString(R.string.command)
        paymentType = NO_PAYMENT
        updateTotal()
        imageViewPaymentAppDone.visibility = GONE
        imageViewPaymentRemovalDone.visibility = GONE
        if (shipping.paymentRemovalEnabled) {
            linearLayoutPaymentRemoval!!.visibility = VISIBLE
            // With removal as the only mode, it is selected at once and no tap is needed.
            if (!shipping.paymentAppEnabled) {
                paymentType = PAYMENT_REMOVAL
                updateTotal()
                buttonCommand!!.text = activity.getString(R.string.command)
                imageViewPaymentAppDone.visibility = GONE
                imageViewPaymentRemovalDone.visibility = VISIBLE
            } else {
                linearLayoutPaymentRemoval.setOnClickListener {
                    paymentType = PAYMENT_REMOVAL
                    updateTotal()
                    buttonCommand!!.text = activity.getString(R.string.command)
                    imageViewPaymentAppDone.visibility = GONE
                    imageViewPaymentRemovalDone.visibility = VISIBLE
                }
            }
        } else {
            linearLayoutPaymentRemoval.visibility = GONE
        }
        if (shipping.paymentAppEnabled) {
            linearLayoutPaymentApp.visibility = VISIBLE
            // Fee text example: fee 5 and threshold 50 with a subtotal of 60 shows the free label;
            // a subtotal of 40 shows the formatted fee of 5 in textColor.
            val shippingFee = shipping.optionalFee
            val shippingFeeExempt = shipping.optionalThreshold
            // A null or zero fee always shows the free label, whatever the threshold.
            if (shippingFee != null && shippingFee != 0f) {
                val cartItems = activity.dao.cartItemRepository.queryActiveSheetItems().findAll().filterCartItemsByGroups()
                val cartTotal = CartTotalHelper.getSubtotal(cartItems)
                // A null threshold means the fee is never waived; reaching the threshold exactly
                // counts as exempt.
                if (shippingFeeExempt != null && cartTotal >= shippingFeeExempt) {
                    textViewPaymentApp.text = activity.getString(R.string.free)
                } else {
                    textViewPaymentApp.text = PriceFormatter.formatPrice(activity, shippingFee.toDouble(), true, true, false)
                    textViewPaymentApp.setTextColor(textColor)
                }
            } else {
                textViewPaymentApp.text = activity.getString(R.string.free)
            }
            // With app payment as the only mode, it is selected at once and the button reads pay
            // instead of command.
            if (!shipping.paymentRemovalEnabled) {
                paymentType = PAYMENT_APP
                updateTotal()
                buttonCommand.text = activity.getString(R.string.pay)
                imageViewPaymentAppDone.visibility = VISIBLE
                imageViewPaymentRemovalDone.visibility = GONE
            } else {
                linearLayoutPaymentApp.setOnClickListener {
                    paymentType = PAYMENT_APP
                    updateTotal()
                    buttonCommand.text = activity.getString(R.string.pay)
                    imageViewPaymentAppDone.visibility = VISIBLE
                    imageViewPaymentRemovalDone.visibility = GONE
                }
            }
        } else {
            linearLayoutPaymentApp.visibility = GONE
        }

        // The remark label is hidden when the shipping has no remark text.
        textViewRemarqueLabel.setTextOrGone(shipping.remark)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_payment, container, false)
    }

    companion object {

        private const val BUNDLE_SHIPPING_ID = "ShippingId"
        private const val BUNDLE_STREET = "street"
        private const val BUNDLE_STREET2 = "street2"
        private const val BUNDLE_POSTAL_CODE = "postalCode"
        private const val BUNDLE_LOCALITY = "locality"
        private const val BUNDLE_COUNTRY = "country"
        private const val BUNDLE_PHONE_NUMBER = "phoneNumber"
        private const val BUNDLE_LAST_NAME = "lastName"
        private const val BUNDLE_FIRST_NAME = "firstName"
        private const val BUNDLE_NOTES = "notes"

        /**
         * Packs the shipping id and address into the arguments that onCreate reads; notes start
         * empty because they are not passed here.
         */
        fun newInstance(shippingId: Long, street: String, street2: String, postalCode: String, locality: String, country: String, phoneNumber: String, lastName: String, firstName: String): PaymentFragment {
            val args = Bundle().apply {
                putLong(BUNDLE_SHIPPING_ID, shippingId)
                putString(BUNDLE_STREET, street)
                putString(BUNDLE_STREET2, street2)
                putString(BUNDLE_POSTAL_CODE, postalCode)
                putString(BUNDLE_LOCALITY, locality)
                putString(BUNDLE_COUNTRY, country)
                putString(BUNDLE_PHONE_NUMBER, phoneNumber)
                putString(BUNDLE_LAST_NAME, lastName)
                putString(BUNDLE_FIRST_NAME, firstName)
            }
            return PaymentFragment().apply {
                arguments = args
            }
        }

        val fragmentName = "PaymentFragment"

        /**
         * Log tag used for the request payload, the response body and the missing payment link
         * error.
         */
        val TAG = "PaymentFragment"
    }
}
