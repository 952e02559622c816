// Stand-in for the code the Kotlin Android Extensions plugin (kotlinx.android.synthetic, no longer part
// of Kotlin) generated for res/layout/fragment_categories.xml: one property per view id that
// CategoriesFragment uses.
package kotlinx.android.synthetic.main.fragment_categories

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mirivia.app720.util.ViewPagerCustomDuration
import com.mirivia.theswanhotelcollection.R

/**
 * Throws without a fragment view, where the plugin gave null, and caches nothing.
 */
val Fragment.recyclerView: RecyclerView get() = requireView().findViewById(R.id.recyclerView)
val Fragment.viewPagerAds: ViewPagerCustomDuration get() = requireView().findViewById(R.id.viewPagerAds)
val Fragment.floatingActionButtonFavorite: FloatingActionButton get() = requireView().findViewById(R.id.floatingActionButtonFavorite)
