// Stand-in for the code the Kotlin Android Extensions plugin (kotlinx.android.synthetic, no longer part
// of Kotlin) generated for res/layout/fragment_sheet.xml: one property per view id that SheetFragment uses.
package kotlinx.android.synthetic.main.fragment_sheet

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import co.lujun.androidtagview.TagContainerLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.mirivia.app720.app.features.audio.AudioPlayerView
import com.mirivia.app720.util.InterceptFrameLayoutTag
import com.mirivia.app720.util.ViewPagerCustomDuration
import com.mirivia.theswanhotelcollection.R

/**
 * Every property here calls requireView, so it throws IllegalStateException before onCreateView or
 * after onDestroyView, where the plugin's generated property returned null; it also runs
 * findViewById on each access, while the plugin kept found views in a per-fragment cache cleared
 * in onDestroyView.
 */
val Fragment.floatingActionButtonFavorite: FloatingActionButton get() = requireView().findViewById(R.id.floatingActionButtonFavorite)
val Fragment.floatingActionButtonShare: FloatingActionButton get() = requireView().findViewById(R.id.floatingActionButtonShare)
val Fragment.floatingActionButtonAgenda: FloatingActionButton get() = requireView().findViewById(R.id.floatingActionButtonAgenda)
val Fragment.floatingActionButtonMenu: FloatingActionButton get() = requireView().findViewById(R.id.floatingActionButtonMenu)
val Fragment.recyclerViewGallery: RecyclerView get() = requireView().findViewById(R.id.recyclerViewGallery)
val Fragment.recyclerViewSheet: RecyclerView get() = requireView().findViewById(R.id.recyclerViewSheet)
val Fragment.viewPagerImages: ViewPagerCustomDuration get() = requireView().findViewById(R.id.viewPagerImages)
val Fragment.tabLayoutIndicator: TabLayout get() = requireView().findViewById(R.id.tabLayoutIndicator)
val Fragment.audioPlayerView: AudioPlayerView get() = requireView().findViewById(R.id.audioPlayerView)
val Fragment.textViewTitle: TextView get() = requireView().findViewById(R.id.textViewTitle)
val Fragment.textViewPlace: TextView get() = requireView().findViewById(R.id.textViewPlace)
val Fragment.textViewPrice: TextView get() = requireView().findViewById(R.id.textViewPrice)
val Fragment.textViewSchedule: TextView get() = requireView().findViewById(R.id.textViewSchedule)
val Fragment.textViewRef: TextView get() = requireView().findViewById(R.id.textViewRef)
val Fragment.textViewDate: TextView get() = requireView().findViewById(R.id.textViewDate)
val Fragment.textViewSheetAction: TextView get() = requireView().findViewById(R.id.textViewSheetAction)
val Fragment.tagContainerLayout: TagContainerLayout get() = requireView().findViewById(R.id.tagContainerLayout)
val Fragment.interceptFrameLayoutTag: InterceptFrameLayoutTag get() = requireView().findViewById(R.id.interceptFrameLayoutTag)
val Fragment.linearlayoutAction: LinearLayout get() = requireView().findViewById(R.id.linearlayoutAction)
val Fragment.imageViewActionLeft: ImageView get() = requireView().findViewById(R.id.imageViewActionLeft)
val Fragment.imageViewActionRight: ImageView get() = requireView().findViewById(R.id.imageViewActionRight)
val Fragment.constraintLayoutTypeSheet: ConstraintLayout get() = requireView().findViewById(R.id.constraintLayoutTypeSheet)
val Fragment.constraintLayoutParcours: ConstraintLayout get() = requireView().findViewById(R.id.constraintLayoutParcours)
val Fragment.textViewParcoursLabelLeft: TextView get() = requireView().findViewById(R.id.textViewParcoursLabelLeft)
val Fragment.textViewParcoursLabelRight: TextView get() = requireView().findViewById(R.id.textViewParcoursLabelRight)
val Fragment.textViewParcoursTitleLeft: TextView get() = requireView().findViewById(R.id.textViewParcoursTitleLeft)
val Fragment.textViewParcoursTitleRight: TextView get() = requireView().findViewById(R.id.textViewParcoursTitleRight)
val Fragment.imageViewParcoursLeft: ImageView get() = requireView().findViewById(R.id.imageViewParcoursLeft)
val Fragment.imageViewParcoursRight: ImageView get() = requireView().findViewById(R.id.imageViewParcoursRight)
val Fragment.viewFocusParcoursLeft: View get() = requireView().findViewById(R.id.viewFocusParcoursLeft)
val Fragment.viewFocusParcoursRight: View get() = requireView().findViewById(R.id.viewFocusParcoursRight)
val Fragment.frameLayoutProduct: FrameLayout get() = requireView().findViewById(R.id.frameLayoutProduct)
