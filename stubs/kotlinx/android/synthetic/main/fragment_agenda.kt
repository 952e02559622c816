// Stand-in for the code the Kotlin Android Extensions plugin (kotlinx.android.synthetic, no longer part
// of Kotlin) generated for res/layout/fragment_agenda.xml: one property per view id that AgendaFragment
// and AgendaSheetsListener use.
package kotlinx.android.synthetic.main.fragment_agenda

import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.theswanhotelcollection.R

/**
 * Throws without a fragment view, where the plugin's property gave null.
 */
val Fragment.recyclerViewAgenda: RecyclerView get() = requireView().findViewById(R.id.recyclerViewAgenda)
val Fragment.textViewWhenNoResults: TextView get() = requireView().findViewById(R.id.textViewWhenNoResults)
