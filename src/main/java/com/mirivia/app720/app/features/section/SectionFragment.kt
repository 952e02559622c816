/*
 * Shows one sheet section, chosen by sheetId and position, through a SectionAdapter, and keeps it
 * current with a Realm change listener. onCreate reads the ids from saved state or arguments, and
 * onViewCreated attaches the adapter and its divider decoration. Each onResume queries the section
 * and registers a listener that rebuilds the items as subtitle header, filtered fields and footer,
 * and sets the toolbar title. onPause removes the listeners. The host activity must be an
 * AppActivity.
 */
package com.mirivia.app720.app.features.section

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.features.sheet.SheetFragment
import com.mirivia.app720.util.divider.DividerItemDecoration as DividerDecoration
import app.content.model.ChoiceField as TechSheetRow
import app.content.model.TechSheetSection
import com.mirivia.theswanhotelcollection.R
import io.realm.RealmObjectChangeListener

class SectionFragment : Fragment() {

    companion object {
        private const val TAG = "SectionFragment"

        fun getTag(): String {
            return TAG
        }

        /**
         * These keys must match those read in onCreate and written in onSaveInstanceState;
         * clientId may be null.
         */
        fun newInstance(sheetId: String, clientId: String?, position: Int): SectionFragment {
            val fragment =
                SectionFragment()
            val bundle = Bundle()
            bundle.putString("sheet_id", sheetId)
            bundle.putString("clientId", clientId)
            bundle.putInt("position", position)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Set in onCreate; the cast there throws if the host is not an AppActivity.
     */
    private lateinit var activity: AppActivity
    private var sheetId: String = ""
    /**
     * Kept so that onPause and the next loadSection can detach listeners from this object.
     */
    private var sectionResults: TechSheetSection? = null
    private var clientId: String? = null
    private var position: Int = 0

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The same keys as the arguments, so onCreate can read either bundle.
        outState.putString("sheet_id", sheetId)
        outState.putString("clientId", clientId)
        outState.putInt("position", position)
    }

    override fun onResume() {
        super.onResume()
        // The section is queried again on every resume, because onPause dropped the listener.
        loadSection()
    }

    override fun onPause() {
        super.onPause()
        sectionResults?.removeAllChangeListeners()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // clientId is already set here, because onCreate runs before onViewCreated.
        val sectionAdapter =
            SectionAdapter(activity, clientId)
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).adapter = sectionAdapter
        // The decoration asks this adapter for each divider drawable.
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView)
            .addItemDecoration(DividerDecoration(sectionAdapter))
    }

    fun loadSection() {
        // Without this, a repeated call would leave two listeners that both rebuild the list.
        sectionResults?.removeAllChangeListeners()
        val query = activity.dao.realm.where(TechSheetSection::class.java)
        query.equalTo("sheetId", this.sheetId)
        query.equalTo("position", position)
        // Null when no section has this sheetId and position, and the !! below then throws.
        val realmResult = query.findFirst()
        val sectionListener =
            RealmObjectChangeListener<TechSheetSection> { section, _ ->
                if (section.isValid && section.isVisible) {
                    // Only the fragment reported as current writes the shared toolbar title.
                    if (activity.isCurrentFragment(this@SectionFragment)) {
                        activity.findViewById<TextView>(ViewIds.textViewToolbarTitle).text =
                            section.title
                    }
                    val newItems: MutableList<Any> = ArrayList()
                    val subtitle: String? = section.subtitle
                    // A null or blank subtitle adds no header.
                    if (subtitle?.isNotBlank() == true) {
                        newItems.add(SheetFragment.SectionHeader(subtitle))
                    }
                    // Label rows are always shown, text rows only when they have a value to display
                    newItems.addAll(section.fields.toList().filter { row ->
                        when {
                            // A TEXT_TYPE row whose value for clientId is missing and whose
                            // default is "  " is dropped, while one with default "5 kg" is kept;
                            // row types not named here are dropped.
                            row.getType() == TechSheetRow.LIST_ITEM_TYPE -> true
                            row.getType() == TechSheetRow.LONGTEXT_TYPE || row.getType() == TechSheetRow.TEXT_TYPE -> {
                                val value = row.getValues().firstOrNull { it.clientId == clientId }
                                val displayedValue: String? = value?.value ?: row.getDefaultValue()
                                displayedValue?.isNotBlank() == true
                            }
                            else -> false
                        }
                    })
                    // Added last as a plain String, so the adapter renders it with the legend
                    // layout.
                    section.footer?.takeIf { it.isNotBlank() }?.let { newItems.add(it) }
                    (view?.findViewById<RecyclerView>(ViewIds.recyclerView)?.adapter as? SectionAdapter)?.setItems(
                        newItems
                    )
                } else {
                    (view?.findViewById<RecyclerView>(ViewIds.recyclerView)?.adapter as? SectionAdapter)?.setItems(
                        emptyList()
                    )
                    // For a section that is not visible, the list is emptied.
                }
            }
        realmResult!!.addChangeListener(sectionListener)
        // Realm calls the listener only on later changes, so the section is shown once now.
        sectionListener.onChange(realmResult, null)
        // Stored only after the listener is attached, so onPause detaches the listener registered
        // here.
        this.sectionResults = realmResult
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.activity = getActivity() as AppActivity
        // Saved state wins over arguments, and if both are null the !! throws.
        val bundle = (savedInstanceState ?: arguments)!!
        // sheet_id is required; clientId and position may be absent, which gives null and 0.
        this.sheetId = bundle.getString("sheet_id")!!
        this.clientId = bundle.getString("clientId")
        this.position = bundle.getInt("position")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The result of super is discarded; the inflated section layout is returned instead.
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(
            R.layout.fragment_fiche_technique_section,
            container,
            false
        )
    }

}
