/*
 * Shows the stored orders in a list and keeps the list in step with the database. The view is
 * built with an OrderAdapter that is also handed to the divider decoration. Each onResume sets the
 * label and calls loadOrders, which starts an asynchronous Realm query sorted by id and attaches a
 * change listener. The listener either hands the results to the adapter or, when there are none,
 * pops the back stack. Listeners are removed before each new query and again when the view or
 * fragment is destroyed.
 */
package com.mirivia.app720.app.features.orders

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.content.model.Order
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.g.Source
import com.mirivia.app720.util.divider.DividerItemDecoration
import com.mirivia.theswanhotelcollection.R
import io.realm.RealmChangeListener
import io.realm.RealmResults

class OrdersFragment : Fragment(), Source {
    lateinit var activity: AppActivity

    private var orders: RealmResults<Order>? = null
    /**
     * Empty until the first onResume, so getLabel returns an empty string before then.
     */
    private var title:String = ""

    /**
     * Reports false whatever the fragment's state.
     */
    override fun isAvailable(): Boolean {
        return false
    }

    override fun getLabel(): String {
        return title
    }

    companion object {
        private const val TAG : String = "OrdersFragment"

        fun getTag(): String {
            return TAG
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws ClassCastException if the host is not an AppActivity.
        this.activity = getActivity() as AppActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.fragment_orders, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val adapter = OrderAdapter(activity)

        // The decoration gets the same adapter instance that is set on the list below.
        requireView().findViewById<RecyclerView>(
            ViewIds.recyclerViewOrders).addItemDecoration(
            DividerItemDecoration(adapter)
        )

        requireView().findViewById<RecyclerView>(ViewIds.recyclerViewOrders).adapter = adapter
    }

    override fun onResume() {
        super.onResume()

        // The toolbar title changes only when this fragment is the current one, but the label
        // below is set either way.
        if (activity.isCurrentFragment(this)) {
            activity.findViewById<android.widget.TextView>(ViewIds.textViewToolbarTitle).text = activity.getString(R.string.orders)
        }

        this.title = activity.getString(R.string.orders)

        // Every resume starts a fresh query.
        loadOrders()
    }

    override fun onDestroyView() {
        // The listener calls requireView, which throws once the view is gone, so it must be
        // removed here.
        this.orders?.removeAllChangeListeners()
        super.onDestroyView()
    }

    override fun onDestroy() {
        this.orders?.removeAllChangeListeners()
        super.onDestroy()
    }

    fun loadOrders() {
        // Drop the listener of the previous query before registering a new one
        orders?.removeAllChangeListeners()

        // findAllAsync returns at once with unloaded results, and the listener fires when they are
        // filled in and on later changes.
        orders = activity.dao.orderQueries.queryOrdersSortedById().findAllAsync()

        orders?.addChangeListener(RealmChangeListener<RealmResults<Order>>{ results ->
            if (results.isEmpty()) {
                // No orders closes the screen, and this includes the first load.
                activity.supportFragmentManager.popBackStack()
            } else {
                // as? yields null for any other adapter type, and the update is then skipped.
                val adapter = requireView().findViewById<RecyclerView>(ViewIds.recyclerViewOrders).adapter as? OrderAdapter
                adapter?.setOrders(results)
            }
        })
    }
}
