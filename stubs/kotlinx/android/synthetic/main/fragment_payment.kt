// Stand-in for the code the Kotlin Android Extensions plugin (kotlinx.android.synthetic, no longer part
// of Kotlin) generated for res/layout/fragment_payment.xml: one property per view id that PaymentFragment
// uses.
package kotlinx.android.synthetic.main.fragment_payment

import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mirivia.theswanhotelcollection.R

/**
 * Each property throws without a fragment view, where the plugin's gave null, and looks the view
 * up anew rather than caching it.
 */
val Fragment.buttonCommand: Button get() = requireView().findViewById(R.id.buttonCommand)
val Fragment.editTextNotes: EditText get() = requireView().findViewById(R.id.editTextNotes)
val Fragment.textViewTotal: TextView get() = requireView().findViewById(R.id.textViewTotal)
val Fragment.imageViewPaymentAppDone: ImageView get() = requireView().findViewById(R.id.imageViewPaymentAppDone)
val Fragment.imageViewPaymentRemovalDone: ImageView get() = requireView().findViewById(R.id.imageViewPaymentRemovalDone)
val Fragment.linearLayoutPaymentRemoval: LinearLayout get() = requireView().findViewById(R.id.linearLayoutPaymentRemoval)
val Fragment.linearLayoutPaymentApp: LinearLayout get() = requireView().findViewById(R.id.linearLayoutPaymentApp)
val Fragment.textViewPaymentApp: TextView get() = requireView().findViewById(R.id.textViewPaymentApp)
val Fragment.textViewRemarqueLabel: TextView get() = requireView().findViewById(R.id.textViewRemarqueLabel)
