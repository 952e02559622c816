// Stand-in for the code the Kotlin Android Extensions plugin (kotlinx.android.synthetic, no longer part
// of Kotlin) generated for res/layout/holder_sheet_other.xml (its `.view` package): one property per
// view id that OtherSheetAdapter uses.
package kotlinx.android.synthetic.main.holder_sheet_other.view

import android.view.View
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.mirivia.theswanhotelcollection.R

val View.textViewOtherSheetDate: TextView get() = findViewById(R.id.textViewOtherSheetDate)
val View.textViewOtherSheetTitle: TextView get() = findViewById(R.id.textViewOtherSheetTitle)
val View.simpleDraweeViewSheetOther: SimpleDraweeView get() = findViewById(R.id.simpleDraweeViewSheetOther)
