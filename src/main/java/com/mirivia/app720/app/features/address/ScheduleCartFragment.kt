/*
 * Shows the stored opening-hours records in a title-less dialog as a vertical list with dividers.
 * onCreate keeps the host activity, onViewCreated sets up the list with an empty ScheduleAdapter,
 * and onResume sets the toolbar title and starts an asynchronous Realm query. Its change listener
 * hands every new result set to the adapter, and onPause removes that listener so updates stop
 * while the fragment is paused.
 */
package com.mirivia.app720.app.features.address

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.util.LinearDividerDecoration
import com.mirivia.theswanhotelcollection.R
import app.content.model.SalesHours as OpeningHours
import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmResults

class ScheduleCartFragment : DialogFragment() {
  private lateinit var activity : AppActivity
  private var cartResults : RealmResults<OpeningHours>? = null

  companion object {
    private const val CART_TAG = "ScheduleCart"

    fun getTag() : String {
      return CART_TAG
    }
  }

  private fun subscribeToCart() {
    // Drops the listener from the previous query, so repeated resumes do not stack listeners.
    cartResults?.removeAllChangeListeners()

    // findAllAsync returns at once, before the data is loaded; rows reach the adapter only through
    // the listener, which also fires when the first load completes.
    cartResults = activity.dao.realm.where(OpeningHours::class.java).findAllAsync()
    cartResults!!.addChangeListener(object : OrderedRealmCollectionChangeListener<RealmResults<OpeningHours>> {
      override fun onChange(result: RealmResults<OpeningHours>, changeSet: OrderedCollectionChangeSet) {
        // The adapter is looked up on each change; if it is not a ScheduleAdapter the cast yields
        // null and the update is skipped.
        val adapter = requireView().findViewById<RecyclerView>(ViewIds.recyclerViewScheduleBasket).adapter as? ScheduleAdapter
        adapter?.updateItems(result)
      }
    })
  }

  override fun onResume() {
    super.onResume()
    // The title view is looked up in the host activity's layout, not in the dialog's own view.
    val tv = activity.findViewById<TextView>(ViewIds.textViewToolbarTitle)
    tv.text = getString(R.string.cart)
    subscribeToCart()
  }

  override fun onPause() {
    // cartResults is still null if the fragment pauses before its first resume.
    if (cartResults != null) {
      cartResults!!.removeAllChangeListeners()
    }
    super.onPause()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    requireView().findViewById<RecyclerView>(ViewIds.recyclerViewScheduleBasket).setHasFixedSize(true)
    requireView().findViewById<RecyclerView>(ViewIds.recyclerViewScheduleBasket).layoutManager = LinearLayoutManager(activity)
    requireView().findViewById<RecyclerView>(ViewIds.recyclerViewScheduleBasket).addItemDecoration(LinearDividerDecoration(ContextCompat.getDrawable(activity, R.drawable.divider_square_1px)))
    // Starts with no items, so the list stays empty until the first query result arrives.
    requireView().findViewById<RecyclerView>(ViewIds.recyclerViewScheduleBasket).adapter = ScheduleAdapter(activity)
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val dialog = super.onCreateDialog(savedInstanceState)
    // A window feature must be requested before the dialog's content is set, which is why this
    // happens while the dialog is being created.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    return dialog
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Runs before onViewCreated and onResume, which both use this field; the cast throws if the
    // host is not an AppActivity.
    activity = getActivity() as AppActivity
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View? {
    super.onCreateView(inflater, container, savedInstanceState)
    return inflater.inflate(R.layout.fragment_schedule_basket, container, false)
  }
}
