// Stand-in for the code the Kotlin Android Extensions plugin (kotlinx.android.synthetic, no longer part
// of Kotlin) generated for res/layout/fragment_wall.xml: one property per view id that WallFragment uses.
package kotlinx.android.synthetic.main.fragment_wall

import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.mirivia.theswanhotelcollection.R

/**
 * Throws without a fragment view, where the plugin gave null, and caches nothing.
 */
val Fragment.appBarLayoutHome: AppBarLayout get() = requireView().findViewById(R.id.appBarLayoutHome)
val Fragment.buttonNotificationMessage: Button get() = requireView().findViewById(R.id.buttonNotificationMessage)
val Fragment.recyclerViewWall: RecyclerView get() = requireView().findViewById(R.id.recyclerViewWall)
val Fragment.recyclerViewFocus: RecyclerView get() = requireView().findViewById(R.id.recyclerViewFocus)
