/*
 * Shows search results for the toolbar query as one mixed list of category and sheet rows, rebuilt
 * whenever the data changes. Listeners chain in order: onStart watches connected users, each user
 * change re-subscribes to all categories, and each category change reruns search with the current
 * query. Search starts two async queries, one for sheets and one for categories. Whichever
 * finishes calls buildResults, which returns early until all three collections are loaded, then
 * fills the adapter or shows the empty text. The four RealmResults fields hold these queries so
 * their listeners can be removed on resubscribe and in onStop.
 */
package com.mirivia.app720.app.features.r

import app.download.groupsAllowed as filterByAllowedGroups
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.core.view.ViewCompat
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.carousel.SheetListAdapter as MixAdapter
import com.mirivia.app720.util.divider.DividerItemDecoration
import com.mirivia.app720.util2.hideSoftKeyboard
import com.mirivia.app720.util2.stripAccents
import com.mirivia.theswanhotelcollection.R
import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmResults
import app.content.model.Category
import app.content.model.ContentItem
import app.content.model.User
import app.download.groupsAllowed
import app.download.toSheetsInstances
import java.util.Locale

class SearchFragment : Fragment() {

    companion object {
        private const val TAG = "SearchFragment"

        fun getTag(): String = TAG
    }

    lateinit var activity: AppActivity

    private var sheetsResults: RealmResults<ContentItem>? = null
    private var categoriesResults: RealmResults<Category>? = null
    /**
     * Holds every category, not only search hits; it is used to find discovery categories, and
     * both search listeners skip building while it is null.
     */
    var contentResults: RealmResults<Category>? = null
    private var itemsResults: RealmResults<User>? = null


    // Walks up the parent chain until a category whose parent is the root ("0") is found
    private fun isUnderRoot(
        category: Category, categories: List<Category>
    ): Boolean {

        val parent = categories.firstOrNull {it.id == category.parentId}

        return if (parent != null) {
            if (parent.parentId == 0L.toString()) {
                true
            } else {
                isUnderRoot(parent, categories)
            }
        } else {
            false
        }
    }

    private fun subscribeToContent() {

        // Drops the listener of the previous all-categories query so that only one query reruns
        // search.
        contentResults?.removeAllChangeListeners()

        val contentResult = activity.dao.realm.where(Category::class.java).findAllAsync()

        // Each change reads the query straight from the toolbar SearchView and normalizes it like
        // typed text, so new data is searched with what the user currently sees.
        contentResult.addChangeListener(object : OrderedRealmCollectionChangeListener<RealmResults<Category>> {
            override fun onChange(collection: RealmResults<Category>, changeSet: OrderedCollectionChangeSet) {

                val searchBar = activity.findViewById<SearchView>(ViewIds.searchViewToolbarSearch)
                search(searchBar.query.toString().trim {it <= ' '}.lowercase(Locale.getDefault()).stripAccents())
            }

        })

        contentResults = contentResult

    }

    private fun buildResults(
        categories: RealmResults<Category>,
        sheets: RealmResults<ContentItem>, content: RealmResults<Category>
    ) {

        // Each listener passes its own fresh collection while the others may still be loading or
        // closed. Building is skipped until all three are ready, and the listener of the one still
        // pending builds later.
        if (!categories.isLoaded()
            || !categories.isValid()
        ) {
            return
        }

        if (!sheets.isLoaded() || !sheets.isValid()) {
            return
        }

        if (!content.isLoaded() || !content.isValid()) {
            return
        }

        val allowedContent = content.filterByAllowedGroups()

        // Compute a list of discovery categories..
        val discoveryContent = allowedContent.filter {isUnderRoot(it, allowedContent)}

        // Extract all the category ids for filtering
        val idDiscoveryCategories = discoveryContent.map {it.id}

        // categories without the discovery categories
        val allowedCategories = categories.filterByAllowedGroups().minus(discoveryContent).toMutableList()

        val allowedSheetsUnfiltered: List<ContentItem> =
            sheets.filterByAllowedGroups()

        // A sheet is kept if any of its sheetCategories points at a discovery category. With
        // discovery ids [5, 9], a sheet in categories 3 and 9 stays, and one only in 3 is dropped.
        val filterSheets = allowedSheetsUnfiltered.filter {sheet ->
            idDiscoveryCategories.any {id ->
                sheet.sheetCategories.map {it.categoryId}.contains(id)
            }
        }

        // Plain strings act as section headers, so the adapter receives mixed types: header,
        // categories, header, sheets. A section is left out when it is empty.
        val dataSource = mutableListOf<Any>()

        if (allowedCategories.isNotEmpty()) {
            //categories header
            dataSource.add(activity.getString(R.string.categories))

            dataSource.addAll(allowedCategories)
        }

        if (filterSheets.isNotEmpty()) {
            //content header
            dataSource.add(activity.getString(R.string.content))

            dataSource.addAll(
                filterSheets.toSheetsInstances(null, false, null)
            )
        }

        // When both sections are empty, the empty text replaces the list, and the adapter keeps
        // its earlier items.
        if (dataSource.isEmpty()) {
            //no data to show
            requireView().findViewById<TextView>(ViewIds.textViewSearchEmpty).visibility = View.VISIBLE

            requireView().findViewById<RecyclerView>(ViewIds.recyclerViewSearch).visibility = View.GONE
        } else {

            // The cast relies on the MixAdapter installed in onViewCreated.
            val adapter = requireView().findViewById<RecyclerView>(ViewIds.recyclerViewSearch).adapter as MixAdapter
            adapter.setItems(dataSource)
            requireView().findViewById<TextView>(ViewIds.textViewSearchEmpty).visibility = View.GONE
            requireView().findViewById<RecyclerView>(ViewIds.recyclerViewSearch).visibility = View.VISIBLE
        }

    }

    override fun onStart() {
        super.onStart()
        // Starts the listener chain. onStop undoes it, so the chain restarts each time the
        // fragment starts.
        subscribeToItems()

    }

    override fun onStop() {
        // Hides the keyboard and swaps the toolbar back from search field to title, then removes
        // every listener so no query rebuilds the list while the fragment is stopped.
        activity.hideSoftKeyboard()

        activity.findViewById<SearchView>(ViewIds.searchViewToolbarSearch).visibility = View.GONE
        activity.findViewById<TextView>(ViewIds.textViewToolbarTitle).visibility = View.VISIBLE

        itemsResults?.removeAllChangeListeners()
        contentResults?.removeAllChangeListeners()
        sheetsResults?.removeAllChangeListeners()
        categoriesResults?.removeAllChangeListeners()

        super.onStop()
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        //set search
        if (activity.findViewById<SearchView>(ViewIds.searchViewToolbarSearch).query.isEmpty()) {
            activity.findViewById<SearchView>(ViewIds.searchViewToolbarSearch).isIconified = false
        }

        activity.findViewById<SearchView>(ViewIds.searchViewToolbarSearch).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Queries are trimmed of characters up to space, lowercased in the default locale
                // and passed through stripAccents before searching, so "  Spa " becomes "spa".
                search(query.trim {it <= ' '}.lowercase(Locale.getDefault()).stripAccents())

                activity.findViewById<SearchView>(ViewIds.searchViewToolbarSearch).clearFocus()

                return true
            }

            override fun onQueryTextChange(query: String): Boolean {
                search(query.trim {it <= ' '}.lowercase(Locale.getDefault()).stripAccents())
                return true
            }

        })

        activity.findViewById<SearchView>(ViewIds.searchViewToolbarSearch).setOnCloseListener(object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {

                // Closing clears the query without submitting it, so the text change reruns search
                // with "" and shows the empty state. Returning true keeps SearchView from its
                // default close behaviour.
                activity.findViewById<SearchView>(ViewIds.searchViewToolbarSearch).setQuery("", false)

                return true
            }
        })

        //initialize recycler view

        val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.recyclerViewSearch)

        ViewCompat.setNestedScrollingEnabled(recyclerView, false)
        recyclerView.setHasFixedSize(false)

        val adapter = MixAdapter(
            this.activity,
            this@SearchFragment
        )


        recyclerView.adapter = adapter

        recyclerView.addItemDecoration(DividerItemDecoration(adapter))

        // Touching the list takes focus off the search field; returning false lets the touch go on
        // to scrolling and item clicks.
        recyclerView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {

                activity.findViewById<SearchView>(ViewIds.searchViewToolbarSearch).clearFocus()

                return false
            }
        })
    }

    fun search(query: String) {
        // Old listeners go first, so results of an earlier query can no longer call buildResults
        // over the new ones.
        sheetsResults?.removeAllChangeListeners()
        categoriesResults?.removeAllChangeListeners()

        // An empty query shows the empty text without querying. Earlier results stay in their
        // fields but have no listener.
        if (query.isEmpty()) {
            //no data to show
            requireView().findViewById<TextView>(ViewIds.textViewSearchEmpty).visibility = View.VISIBLE

            requireView().findViewById<RecyclerView>(ViewIds.recyclerViewSearch).visibility = View.GONE

        } else {
            sheetsResults = activity.dao.sheetRepository.queryAboutSearch(query).findAllAsync()
            sheetsResults?.addChangeListener(object : OrderedRealmCollectionChangeListener<RealmResults<ContentItem>> {
                override fun onChange(collection: RealmResults<ContentItem>, changeSet: OrderedCollectionChangeSet) {

                    // The fields are read when the callback fires, so these sheets are paired with
                    // the latest category query; if there is none yet, nothing is built.
                    categoriesResults?.let {categories ->
                        contentResults?.let {contentCategories ->
                            buildResults(
                                categories,
                                collection,
                                contentCategories
                            )
                        }
                    }
                }

            })

            categoriesResults = activity.dao.categoryRepository.searchCategories(query).findAllAsync()
            categoriesResults?.addChangeListener(object : OrderedRealmCollectionChangeListener<RealmResults<Category>> {
                override fun onChange(collection: RealmResults<Category>, changeSet: OrderedCollectionChangeSet) {

                    sheetsResults?.let {sheets ->
                        contentResults?.let {contentCategories ->
                            buildResults(
                                collection,
                                sheets,
                                contentCategories
                            )
                        }
                    }
                }

            })
        }
    }

    private fun subscribeToItems() {
        // All four listeners are cleared, since the chain below creates the content and search
        // queries anew.
        itemsResults?.removeAllChangeListeners()
        contentResults?.removeAllChangeListeners()
        sheetsResults?.removeAllChangeListeners()
        categoriesResults?.removeAllChangeListeners()

        val itemResults = activity.dao.salesHoursDao.queryConnectedUsers().findAllAsync()
        itemResults.addChangeListener(object : OrderedRealmCollectionChangeListener<RealmResults<User>> {
            override fun onChange(collection: RealmResults<User>, changeSet: OrderedCollectionChangeSet) {
                // Any change to connected users, including the first load, resubscribes to
                // categories, which in turn reruns search.
                subscribeToContent()
            }
        })

        itemsResults = itemResults

    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        activity = getActivity() as AppActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.fragment_searchview, container, false)

        // Touches on the rest of the screen clear the search focus the same way.
        view.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {

                activity.findViewById<SearchView>(ViewIds.searchViewToolbarSearch).clearFocus()

                return false
            }
        })

        return view

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
