package com.mirivia.app720.helper

import androidx.appcompat.app.AppCompatActivity
import d.a.a.f
import com.mirivia.app720.util2.ContextUtils
import com.mirivia.theswanhotelcollection.R

object PhoneCallHelper {

    /**
     * The number is dialed only inside the callback handed to the builder, never when the dialog
     * is built.
     */
    fun callPhone(activity: AppCompatActivity, phoneNumber: String) {
        val builder = f.e(activity)
        builder.D(phoneNumber)
        builder.d(R.string.dialog_phone_call)
        builder.x(android.R.string.yes)
        builder.w(f.n { _, _ ->
            ContextUtils.dialNumber(activity, phoneNumber)
        })
        builder.q(android.R.string.cancel)
        builder.b(true)
        builder.B()
    }

}
