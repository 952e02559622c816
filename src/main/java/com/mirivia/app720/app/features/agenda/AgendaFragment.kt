/*
 * Shows the agenda list and keeps it current through three chained Realm live queries. onResume
 * starts observeMetadata; each change to the connected users reloads categories, and each category
 * change recomputes categoryNames and re-runs the sheets query. AgendaSheetsListener turns the
 * sheets into list rows. Each step drops the listeners of its own query and those below it before
 * subscribing again, and onPause drops them all and empties the adapter.
 */
package com.mirivia.app720.app.features.agenda

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.carousel.SheetListAdapter
import com.mirivia.app720.util.divider.DividerItemDecoration
import com.mirivia.app720.util.decoration.header.HeaderItemDecoration as DividerDecoration
import com.mirivia.theswanhotelcollection.R

import app.download.groupsAllowed as filterByAllowedGroups
import app.content.model.Category
import app.content.model.ContentItem
import app.content.model.User

import io.realm.RealmResults

import kotlinx.android.synthetic.main.fragment_agenda.*

class AgendaFragment : Fragment() {

    // Set in onCreate, and every query below reaches the database through its dao, so it must be
    // set before onResume runs.
    lateinit var activity: AppActivity;

    // These are kept only so their change listeners can be removed before a query is replaced or
    // the fragment pauses.
    private var categoriesResults: RealmResults<Category>? = null
    private var sheetsResults: RealmResults<ContentItem>? = null
    private var metaResults: RealmResults<User>? = null

    // This stays null until the categories query reports, and while it is null
    // AgendaSheetsListener clears the list.
    var categoryNames: List<String?>? = null

    // Walks parentId links through allChildren until a parent with parentId "0" is found. For
    // example, with C→B→A and A.parentId "0": C's parent B is not one level below root, so it
    // recurses on B, whose parent A is, giving true. Any parent missing from the list gives false.
    private fun hasRootChain(currentChild: Category, allChildren: List<Category>):Boolean {
        val parent = allChildren.firstOrNull { it.id == currentChild.parentId } ?: return false // exit if not found
        if (parent.parentId == 0L.toString()) return true // exit if true - one level below root
        return hasRootChain(parent, allChildren)
    }

    private fun loadCategories(){
        // unsubscribe
        categoriesResults?.removeAllChangeListeners()
        sheetsResults?.removeAllChangeListeners()
        this.categoryNames = null

        // re-subscribe
        categoriesResults = activity.dao.realm.where(Category::class.java).equalTo("active", true).findAllAsync().also { result ->
            result.addChangeListener { allResults, changeSet ->
                val allCategories = allResults.filterByAllowedGroups()
                // Holds category ids. The sheets listener matches these against the category ids
                // of the sheets' category links.
                this.categoryNames = allCategories.filter { child ->
                    hasRootChain(child, allCategories)
                }.map { it.id }

                // The sheets query is re-run after every category change, so the listener fires
                // with the new ids even when no sheet changed.
                this.loadSheets()
            }
        }
    }

    private fun loadSheets(){
        // unsubscribe
        sheetsResults?.removeAllChangeListeners()

        // re-subscribe
        sheetsResults = activity.dao.sheetRepository.queryActiveForDate(0).findAllAsync().also { result ->
            result.addChangeListener(AgendaSheetsListener(result, this))
        }
    }

    // All three listeners are dropped first, so a repeated call leaves only the newest chain
    // running.
    fun observeMetadata(){
        this.metaResults?.removeAllChangeListeners()
        this.sheetsResults?.removeAllChangeListeners()
        this.categoriesResults?.removeAllChangeListeners()
        this.categoryNames = null

        this.metaResults = activity.dao.salesHoursDao.queryConnectedUsers().findAllAsync()?.also { result ->
            result.addChangeListener { _, _ ->
                this.loadCategories()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        observeMetadata()
    }

    override fun onPause() {
        super.onPause()

        // unsubscribe all db subscriptions
        this.metaResults?.removeAllChangeListeners()
        this.categoriesResults?.removeAllChangeListeners()
        this.sheetsResults?.removeAllChangeListeners()
        this.categoryNames = null

        // always release carousel adapter
        val adapter = recyclerViewAgenda?.adapter as? SheetListAdapter
        // Emptying the adapter here makes the list rebuild from fresh query results after
        // onResume.
        adapter?.clearItems()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val adapter = SheetListAdapter(activity, this, null)
        recyclerViewAgenda.adapter = adapter
        recyclerViewAgenda.addItemDecoration(DividerItemDecoration(adapter))
        recyclerViewAgenda.addItemDecoration(DividerDecoration(adapter))
    }

    // It scrolls only when both the RecyclerView count and the adapter's own item list are
    // non-empty. With no adapter, both counts fall back to 0.
    fun scrollToTop(){
        val itemCount = this.recyclerViewAgenda?.adapter?.itemCount ?: 0
        if(itemCount > 0){
            val adapter = this.recyclerViewAgenda?.adapter as? SheetListAdapter
            val adapterCount = adapter?.getItems()?.count() ?: 0
            if ( adapterCount > 0 ){
                this.recyclerViewAgenda.smoothScrollToPosition(0)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.activity = getActivity() as AppActivity
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.fragment_agenda, container, false) as ViewGroup
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
