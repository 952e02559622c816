// Stand-in for the code the Kotlin Android Extensions plugin (kotlinx.android.synthetic, no longer part
// of Kotlin) generated for res/layout/fragment_favorites.xml: one property per view id that
// FavoritesFragment uses.
package kotlinx.android.synthetic.main.fragment_favorites

import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.theswanhotelcollection.R

/**
 * Throws without a fragment view, where the plugin's property gave null.
 */
val Fragment.recyclerView: RecyclerView get() = requireView().findViewById(R.id.recyclerView)
val Fragment.linearlayoutEmptyContent: LinearLayout get() = requireView().findViewById(R.id.linearlayoutEmptyContent)
