/*
 * A fragment that collects a delivery address, name and phone number for one shipping option,
 * checks it, and passes it on to the next screen. newInstance puts the shipping id into the
 * arguments, and onCreate reads it back, preferring saved state. onViewCreated fills the fields
 * from the first connected user, sets up the country picker and wires the continue button's
 * checks. onResume attaches Realm change listeners that pop the back stack when the session stops
 * being valid, and onPause removes them. Cart observation starts only from the users callback.
 */
package com.mirivia.app720.app.features.address

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.download.groupsAllowedForCartItems as filterCartItemsByGroups
import app.content.model.CartItem
import app.content.model.Shipping
import app.content.model.User
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.OnClickManager
import com.mirivia.app720.helper.CountryNamesProvider
import com.mirivia.app720.helper.UiStyleHelper
import com.mirivia.app720.util2.convertDpToPixel
import com.mirivia.app720.util2.hideSoftKeyboard
import com.mirivia.theswanhotelcollection.R
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.material.textfield.TextInputEditText
import com.afollestad.materialdialogs.MaterialDialog
import io.realm.ObjectChangeSet
import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmObjectChangeListener
import io.realm.RealmResults
import java.util.Locale

/**
 * Acts as its own editor-action listener, so pressing Enter, Next or Done in an empty required
 * field shows an error instead of moving on.
 */
class AddressPaymentFragment : Fragment(), TextView.OnEditorActionListener {

    //
    // Variables
    //

    lateinit var activity: AppActivity
    /**
     * Stays 0 until onCreate reads it from a bundle, and is written back in onSaveInstanceState so
     * it survives recreation.
     */
    private var shippingId: Long = 0

    /**
     * Realm handles are kept in fields so that the observe methods and onPause can detach their
     * listeners later.
     */
    private var cartItemsResult: RealmResults<CartItem>? = null
    private var shippingResult: Shipping? = null
    private var usersResult: RealmResults<User>? = null
    /**
     * Maps country codes to display names; the picker matches keys for its preselected index and
     * shows values as items, relying on both following the same map order.
     */
    var countries: Map<String, String>? = null
        private set

    //
    // Life cycle
    //

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);

        // Throws ClassCastException if the host activity is not an AppActivity.
        activity = getActivity() as AppActivity

        // Saved state wins over the arguments; if both are null, shippingId stays 0, and getLong
        // also returns 0 for a missing key.
        val args = savedInstanceState ?: getArguments()
        args?.run {
            shippingId = args.getLong(shippingIdKey)
        }

        // Loaded once here; the country click handler reloads it only if this is still null.
        countries = CountryNamesProvider.getCountryNames()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        //
        // Inflate the layout for this fragment
        //

        return inflater.inflate(R.layout.fragment_address_payment, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //
        // Observe fields
        //

        requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextStreet).setOnEditorActionListener (this)
        // Street2 is registered here but left out of onEditorAction's id list and the continue
        // check, so it never gets an empty-field error.
        requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextStreet2).setOnEditorActionListener (this)
        requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextPostalCode).setOnEditorActionListener (this)
        requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextLocality).setOnEditorActionListener (this)
        requireView().findViewById<TextView>(ViewIds.textViewCountry).setOnEditorActionListener (this)
        requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextPhone).setOnEditorActionListener (this)
        requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextLastName).setOnEditorActionListener (this)
        requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextFirstName).setOnEditorActionListener (this)

        //
        // Put data
        //

        activity.dao.salesHoursDao.queryConnectedUsers().findFirst()?.run {
            // Fields are prefilled from the first result of queryConnectedUsers, which is the same
            // query observeUsers requires to hold exactly one user.
            requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextLastName).setText(lastName)
            requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextFirstName).setText(firstName)

            requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextStreet).setText(street)
            requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextStreet2).setText(street2)
            requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextPostalCode).setText(postalCode)
            requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextLocality).setText(locality)
            // An empty stored country falls back to the device locale's country name, for example
            // "United States" for an en_US default locale.
            if (country.isEmpty()) {
                requireView().findViewById<TextView>(ViewIds.textViewCountry).text = Locale.getDefault().displayCountry
            } else {
                requireView().findViewById<TextView>(ViewIds.textViewCountry).text = country
            }
            requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextPhone).setText(phoneNumber)
        } ?: run {
            // With no connected user, only the country is filled, so that one required field is
            // never blank at the start.
            requireView().findViewById<TextView>(ViewIds.textViewCountry).text = Locale.getDefault().displayCountry
        }

        //
        // Hide keyboard when the scrollview is touched
        //

        requireView().findViewById<ScrollView>(ViewIds.scrollView).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(p0: View?, p1: MotionEvent?): Boolean {
                activity.hideSoftKeyboard()

                // Returning false lets the ScrollView still handle the touch, so scrolling keeps
                // working after the keyboard is hidden.
                return false
            }
        })

        //
        // Update country code
        //

        requireView().findViewById<TextView>(ViewIds.textViewCountry).setOnClickListener (object : View.OnClickListener {
            override fun onClick(p0: View?) {
                activity.hideSoftKeyboard()

                val countries = countries ?: CountryNamesProvider.getCountryNames()
                val country = Locale.getDefault().country
                // The preselected row comes from the device locale's country code, not from the
                // text shown. With keys [DE, FR] and an FR locale the index is 1; a code not in
                // the map gives -1.
                val index = countries.keys.toList().indexOf(country)

                MaterialDialog.Builder(activity)
                    .title(R.string.select_country)
                    .items(*countries.values.toTypedArray())
                    .negativeText(android.R.string.cancel)
                    .positiveText(android.R.string.ok)
                    .itemsCallbackSingleChoice(index, object : MaterialDialog.ListCallbackSingleChoice {
                        override fun onSelection(dialog: MaterialDialog?, itemView: View?, which: Int, text: CharSequence?): Boolean {
                            // Stores the chosen display name, not the code, and that name is what
                            // the continue button later sends on; returning true accepts the
                            // choice.
                            requireView().findViewById<TextView>(ViewIds.textViewCountry).text = text
                            return true
                            }
                    })
                    .show()
            }
        })

        //
        // Setup button
        //

        val buttonContinue = requireView().findViewById<Button>(ViewIds.buttonContinue)
        val actionButtonColor = ContextCompat.getColor(activity, R.color.action_button_green)

        // The corner radius and border width are converted from dp to pixels, so they scale with
        // screen density.
        val cornerRadii = UiStyleHelper.createCornerRadii(true, true, activity.convertDpToPixel(5f).toFloat())

        buttonContinue.run {
            UiStyleHelper.applyBackground(this, actionButtonColor, false, cornerRadii, activity.convertDpToPixel(1f))
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    // All values are read again from the views at click time, so they include any
                    // edits or picker choice made after prefill.
                    val street = requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextStreet).text.toString()
                    val street2 = requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextStreet2).text.toString()
                    val postalCode = requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextPostalCode).text.toString()
                    val locality = requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextLocality).text.toString()
                    val country = requireView().findViewById<TextView>(ViewIds.textViewCountry).text.toString()
                    val phone = requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextPhone).text.toString()
                    val lastName = requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextLastName).text.toString()
                    val firstName = requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextFirstName).text.toString()

                    // Every field except street2 must be non-empty; a single blank field sends
                    // control to the error branch.
                    if (!street.isEmpty() && !postalCode.isEmpty() && !locality.isEmpty() && !country.isEmpty() && !phone.isEmpty() && !lastName.isEmpty() && !firstName.isEmpty()) {
                        // The connected user is looked up again here rather than reused from the
                        // prefill, since it may have changed since the view was created.
                        val userId = activity.dao.salesHoursDao.queryConnectedUsers().findFirst()?.id

                        // The address is saved only if the switch is on and a user exists; first
                        // and last name are not passed to updateUserAddress.
                        if (requireView().findViewById<SwitchCompat>(ViewIds.switchSaveInformations).isChecked && userId != null) {
                            activity.dao.salesHoursDao.updateUserAddress(userId, street, street2, postalCode, locality, country, phone)
                        }

                        // Runs whether or not the address was saved, and forwards the shipping id
                        // with all field values.
                        OnClickManager.openAddressForm(activity, shippingId, street, street2, postalCode, locality, country, phone, lastName, firstName)
                    } else {
                        MaterialDialog.Builder(activity)
                                .title(activity.getString(R.string.field_required))
                                .content(activity.getString(R.string.fill_to_continue))
                                .positiveText(this@AddressPaymentFragment.resources.getString(android.R.string.ok))
                                .cancelable(true)
                                .show()

                        // Shakes the continue button for 500 ms alongside the dialog.
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(requireView().findViewById<Button>(ViewIds.buttonContinue))

                        // Every empty field gets an error, but only the first one in form order
                        // gets focus. If postal code and phone are both blank, both show errors
                        // and focus goes to postal code.
                        var focused = false

                        if (street.isEmpty()) {
                            requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextStreet).requestFocus()
                            requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextStreet).error = activity.getString(R.string.field_cant_be_empty)
                            focused = true
                        }

                        if (postalCode.isEmpty()) {
                            requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextPostalCode).error = activity.getString(R.string.field_cant_be_empty)
                            if (!focused) {
                                requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextPostalCode).requestFocus()
                                focused = true
                            }
                        }

                        if (locality.isEmpty()) {
                            requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextLocality).error = activity.getString(R.string.field_cant_be_empty)
                            if (!focused) {
                                requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextLocality).requestFocus()
                                focused = true
                            }
                        }

                        if (country.isEmpty()) {
                            requireView().findViewById<TextView>(ViewIds.textViewCountry).error = activity.getString(R.string.field_cant_be_empty)
                            if (!focused) {
                                requireView().findViewById<TextView>(ViewIds.textViewCountry).requestFocus()
                                focused = true
                            }
                        }

                        if (phone.isEmpty()) {
                            requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextPhone).error = activity.getString(R.string.field_cant_be_empty)
                            if (!focused) {
                                requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextPhone).requestFocus()
                                focused = true
                            }
                        }

                        if (lastName.isEmpty()) {
                            requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextLastName).error = activity.getString(R.string.field_cant_be_empty)
                            if (!focused) {
                                requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextLastName).requestFocus()
                                focused = true
                            }
                        }

                        if (firstName.isEmpty()) {
                            requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextFirstName).error = activity.getString(R.string.field_cant_be_empty)
                            if (!focused) {
                                // As the last check, this does not set focused, since no later
                                // field reads it.
                                requireView().findViewById<TextInputEditText>(ViewIds.textInputEditTextFirstName).requestFocus()
                            }
                        }

                    }
                }
            })
        }
    }

    /**
     * Runs on every resume, so the title and the listeners are restored each time the fragment
     * comes back to the front.
     */
    override fun onResume() {
        super.onResume()

        //
        // Set toolbar title
        //

        activity.findViewById<TextView>(ViewIds.textViewToolbarTitle).text = activity.getString(R.string.delivery_address_title)

        //
        // Hide keyboard
        //

        activity.hideSoftKeyboard()

        //
        // Observe changes
        //

        observeUsers()
        // Both observers are attached on each resume and detached in onPause, so they are active
        // only while the fragment is resumed.
        observeShipping()
    }

    override fun onPause() {
        // Listeners are removed before super.onPause, so no callback can pop the back stack while
        // the fragment is paused.
        usersResult?.removeAllChangeListeners()
        cartItemsResult?.removeAllChangeListeners()
        shippingResult?.removeAllChangeListeners()

        super.onPause()

        //
        // Hide keyboard
        //

        activity.hideSoftKeyboard()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Uses the same key that onCreate reads, so a recreated fragment gets back its shipping id
        // from saved state.
        outState.putLong(shippingIdKey, shippingId)
    }

    //
    // Observe users
    //

    private fun observeUsers() {
        //
        // Remove previous listeners
        //

        cartItemsResult?.removeAllChangeListeners()
        // The cart listener is also cleared here because observeCartItems is only ever started
        // from the users callback; without this, a resume could leave an old cart listener
        // attached.
        usersResult?.removeAllChangeListeners()

        //
        // Add listener
        //

        activity.dao.salesHoursDao.queryConnectedUsers().findAll().also {
            // The callback requires exactly one connected user; zero or several users pop this
            // screen off the back stack.
            it.addChangeListener (object : OrderedRealmCollectionChangeListener<RealmResults<User>> {
                override fun onChange(users: RealmResults<User>, changeSet: OrderedCollectionChangeSet?) {
                    if (users.size == 1) {
                        // Each callback with one user calls observeCartItems, which replaces the
                        // previous cart listener, so listeners do not pile up.
                        observeCartItems()
                    } else {
                        activity.supportFragmentManager.popBackStack()
                    }
                }
            })
            usersResult = it
        }
    }

    //
    // Observe cart items
    //

    private fun observeCartItems() {
        //
        // Remove previous listener
        //

        cartItemsResult?.removeAllChangeListeners()

        //
        // Add listener
        //

        activity.dao.cartItemRepository.queryActiveSheetItems().findAll().also {
            it.addChangeListener (object : OrderedRealmCollectionChangeListener<RealmResults<CartItem>> {
                override fun onChange(cartItemsRealmResult: RealmResults<CartItem>, changeSet: OrderedCollectionChangeSet?) {
                    // Items are filtered by group before the check, so a cart with raw items that
                    // all fail the filter still counts as empty and pops the screen.
                    val cartItems = cartItemsRealmResult.filterCartItemsByGroups()
                    if (cartItems.isEmpty()) {
                        activity.supportFragmentManager.popBackStack()
                    }
                }
            })
            // Kept so that observeUsers, observeCartItems and onPause can remove this listener.
            cartItemsResult = it
        }
    }

    //
    // Observe shipping
    //

    private fun observeShipping() {
        //
        // Remove previous listeners
        //

        shippingResult?.removeAllChangeListeners()

        //
        // Add listener
        //

        activity.dao.realm.where(Shipping::class.java).apply {
            // equalTo changes the query in place, so apply passes on the same query with both
            // conditions set.
            equalTo("active", true)
            equalTo("id", shippingId)
        }.findFirstAsync().also {
            // findFirstAsync returns the object before it has loaded, and this listener reacts
            // once Realm delivers or updates it.
            it.addChangeListener(object : RealmObjectChangeListener<Shipping> {
                override fun onChange(shipping: Shipping, changeSet: ObjectChangeSet?) {
                    // Pops the screen if the shipping has no valid object, meaning it was deleted
                    // or never matched, or if it is now inactive or unavailable.
                    if (!shipping.isValid || !shipping.active || !shipping.isAvailable) {
                        activity.supportFragmentManager.popBackStack()
                    }
                }
            })
            // Assigned before the async load finishes, so onPause can detach the listener even if
            // no result has arrived yet.
            shippingResult = it
        }
    }

    //
    // Editor Text
    //

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Only the required fields are checked; street2 is not in this list, so its editor actions
        // fall through to the default handling.
        if (v.id == ViewIds.textInputEditTextStreet ||
                v.id == ViewIds.textInputEditTextPostalCode ||
                v.id == ViewIds.textInputEditTextLocality ||
                v.id == ViewIds.textViewCountry ||
                v.id == ViewIds.textInputEditTextPhone ||
                v.id == ViewIds.textInputEditTextLastName ||
                v.id == ViewIds.textInputEditTextFirstName) {

            // The key or action test is grouped first and then combined with the empty check.
            // Pressing Next in a blank postal code field sets the error and consumes the action,
            // so focus does not move.
            if ((event != null && (event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_FOCUS) ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_NEXT) &&
                    v.text.toString().isEmpty()) {

                v.error = activity.getString(R.string.field_cant_be_empty)
                return true

            }
        }

        // Returning false for non-empty or unrelated fields leaves the default editor behavior,
        // such as moving to the next field, in place.
        return false
    }

    companion object {

        //
        // Private variables
        //

        private val shippingIdKey = "shippingId"

        /**
         * Exposed through the tag getter so callers can use one fixed name for this fragment.
         */
        private val addressPaymentTag = "AddressPayment"

        //
        // Computed
        //

        val tag: String
        get() = addressPaymentTag

        //
        // Loader
        //

        fun newInstance(shippingId: Long): AddressPaymentFragment {
            // Constructed empty and configured only through its arguments bundle, which the system
            // restores when it recreates the fragment.
            val addressPaymentFragment = AddressPaymentFragment()

            Bundle().apply {
                putLong(shippingIdKey, shippingId)

                // The shipping id set here is what onCreate reads when there is no saved state.
                addressPaymentFragment.arguments = this
            }

            return addressPaymentFragment
        }
    }
}
