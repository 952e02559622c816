/*
 * Shows the user's favorite sheets and categories in a draggable RecyclerView and keeps the list
 * current through Realm change listeners. onResume calls subscribeToFavorites, whose user-query
 * listener calls loadFavorites, and loadFavorites pushes each rebuilt item list into the adapter
 * installed in onViewCreated. The two result fields are the shared state: each subscribe or load
 * clears the previous set's listeners first, and onStop clears both.
 */
package com.mirivia.app720.app.features.favorites

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.core.view.ViewCompat
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.carousel.SheetListAdapter as MixAdapter
import com.mirivia.app720.util.divider.DividerItemDecoration
import com.mirivia.theswanhotelcollection.R
import app.content.model.Favorite
import app.content.model.SheetInstance
import app.content.model.SheetOccurrence
import app.content.model.User
import io.realm.OrderedCollectionChangeSet
import io.realm.RealmResults
import kotlinx.android.synthetic.main.fragment_favorites.*

class FavoritesFragment : Fragment() {

    // Holds the user result set from subscribeToFavorites; its listener triggers every reload.
    private var productResults: RealmResults<User>? = null
    // Only the latest favorites set carries a listener, because each load clears the previous one
    // before querying again.
    private var favoritesResults: RealmResults<Favorite>? = null

    // Assigned in onCreate; every method here assumes onCreate has already run.
    lateinit var activity: AppActivity

    // Rebuilds the whole list from the favorites of the app preferences' localId on
    // every call; subscribeToFavorites calls it on each user change.
    fun loadFavorites() {
        favoritesResults?.removeAllChangeListeners()

        val favoriteQueries = activity.dao.favoriteQueries
        // The query runs asynchronously, so the listener below fires once results are ready and
        // again when matching favorites change.
        val favorites = favoriteQueries.queryFavoritesSorted(activity.getAppPreferences().localId).findAllAsync()

        favorites.addChangeListener { results, changeSet ->
            // Ignore single-row updates whose deletion matches the change but not the insertion
            if (!(changeSet.state == OrderedCollectionChangeSet.State.UPDATE && changeSet.deletions.size == 1 && changeSet.changes.size == 1 && changeSet.insertions.size == 1 && changeSet.deletions.last() == changeSet.changes.last() && changeSet.deletions.last() != changeSet.insertions.last()) ) {
                val items = mutableListOf<Any>()

                results.forEach { favorite ->
                    when (favorite.type) {
                        // A favorite adds nothing if its sheet or category link is null or its
                        // type matches neither constant.
                        Favorite.sheetType -> favorite.sheet?.let {
                            var occurrence: SheetOccurrence? = null
                            // With no occurrence id, or an id not found among the sheet's
                            // occurrences, the instance gets a null occurrence.
                            favorite.sheetOccurrenceId?.let { id ->
                                occurrence = it.occurrences.find { occurrence ->
                                    occurrence.id == id
                                }

                                // The match is swapped for an unmanaged copy from copyFromRealm,
                                // so the SheetInstance holds a copy detached from Realm.
                                occurrence?.let { result ->
                                    occurrence = it.realm.copyFromRealm(result)
                                }
                            }
                            items.add(SheetInstance(it, occurrence))
                        }

                        Favorite.categoryType -> favorite.category?.let {
                            items.add(it)
                        }
                    }
                }

                // Relies on onViewCreated having installed a MixAdapter; the cast throws if the
                // adapter is missing or of another type.
                val adapter = recyclerView.adapter as MixAdapter

                adapter.setItems(items)

                // An empty list hides the RecyclerView and shows the empty-content layout;
                // otherwise the reverse.
                if (items.isEmpty()) {
                    recyclerView.visibility = View.GONE
                    linearlayoutEmptyContent.visibility = View.VISIBLE
                }
                else {
                    linearlayoutEmptyContent.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                }

            }
        }

        // Stored so the next reload, subscribeToFavorites and onStop can all reach this result set.
        favoritesResults = favorites
    }

    fun subscribeToFavorites() {
        productResults?.removeAllChangeListeners()
        favoritesResults?.removeAllChangeListeners()

        // Despite the variable name, this is the connected-users query. Its listener ignores the
        // change set and rebuilds the favorites from scratch.
        val products = activity.dao.salesHoursDao.queryConnectedUsers().findAllAsync()

        products.addChangeListener { results, changeSet ->
            loadFavorites()
        }

        productResults = products
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity = getActivity() as AppActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.fragment_favorites, container, false) as ViewGroup

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recyclerViewAdapter = MixAdapter(activity, this, null)

        recyclerView.adapter = recyclerViewAdapter
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerViewAdapter))

        // Drag events are routed to the same adapter, which must be an ItemTouchHelperAdapter to
        // be accepted here.
        val callback = ItemTouchCallback(recyclerViewAdapter)
        val touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(recyclerView)

        // When hosted inside another fragment, nested scrolling is turned off for the list.
        if (parentFragment != null) {
            ViewCompat.setNestedScrollingEnabled(recyclerView, false)
        }
    }

    override fun onStop() {
        // Handles the result sets stored by subscribeToFavorites and loadFavorites before
        // super.onStop() runs.
        productResults?.removeAllChangeListeners()
        favoritesResults?.removeAllChangeListeners()

        super.onStop()
    }

    override fun onResume() {
        super.onResume()

        // Subscribes again each time onResume runs; onStop handles both result sets on the way out.
        subscribeToFavorites()

        if (parentFragment == null) {
            // The activity's toolbar title is set only when there is no parent fragment.
            val textView = activity.findViewById<TextView>(ViewIds.textViewToolbarTitle)
            textView.text = activity.getString(R.string.favorite)
        }
    }

    companion object {
        /**
         * The tag getter returns this same string.
         */
        private val TAG: String = "FavoritesFragment"
        val tag: String
            get() = TAG
    }
}
