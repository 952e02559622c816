// Stand-in for the code the Kotlin Android Extensions plugin (kotlinx.android.synthetic, no longer part
// of Kotlin) generated for res/layout/fragment_sheets.xml: one property per view id that SheetsFragment
// uses.
package kotlinx.android.synthetic.main.fragment_sheets

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mirivia.app720.util.ViewPagerCustomDuration
import com.mirivia.theswanhotelcollection.R
import `in`.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView

/**
 * Each property throws IllegalStateException when the fragment has no view, where the plugin's
 * property returned null, and repeats findViewById on every access instead of using the plugin's
 * cache.
 */
val Fragment.recyclerView: IndexFastScrollRecyclerView get() = requireView().findViewById(R.id.recyclerView)
val Fragment.viewPagerAds: ViewPagerCustomDuration get() = requireView().findViewById(R.id.viewPagerAds)
val Fragment.floatingActionButtonFavorite: FloatingActionButton get() = requireView().findViewById(R.id.floatingActionButtonFavorite)
val Fragment.linearlayoutAgenda: LinearLayout get() = requireView().findViewById(R.id.linearlayoutAgenda)
val Fragment.buttonAgendaFutur: Button get() = requireView().findViewById(R.id.buttonAgendaFutur)
val Fragment.buttonAgendaPast: Button get() = requireView().findViewById(R.id.buttonAgendaPast)
val Fragment.linearLayoutTaxonomies: LinearLayout get() = requireView().findViewById(R.id.linearLayoutTaxonomies)
val Fragment.constraintlayoutShowMap: ConstraintLayout get() = requireView().findViewById(R.id.constraintlayoutShowMap)
val Fragment.buttonShowMap: Button get() = requireView().findViewById(R.id.buttonShowMap)
val Fragment.constraintlayoutTour: ConstraintLayout get() = requireView().findViewById(R.id.constraintlayoutTour)
val Fragment.buttonTour: Button get() = requireView().findViewById(R.id.buttonTour)
val Fragment.textViewWhenNoResults: TextView get() = requireView().findViewById(R.id.textViewWhenNoResults)
