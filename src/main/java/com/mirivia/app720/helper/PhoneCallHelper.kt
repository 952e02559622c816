/*
 * Shows a cancelable confirmation dialog titled with a phone number, and dials it through the
 * activity's makeDial only when the user taps the positive button.
 */
package com.mirivia.app720.helper

import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.util2.makeDial
import com.mirivia.theswanhotelcollection.R

object PhoneCallHelper {

    fun callPhone(activity: AppCompatActivity, phoneNumber: String) {
        val builder = MaterialDialog.Builder(activity)
        builder.title(phoneNumber)
        builder.content(R.string.dialog_phone_call)
        builder.positiveText(android.R.string.yes)
        builder.onPositive(MaterialDialog.SingleButtonCallback { _, _ ->
            activity.makeDial(phoneNumber)
        })
        builder.negativeText(android.R.string.cancel)
        builder.cancelable(true)
        builder.show()
    }

}
