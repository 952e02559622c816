/*
 * Shows a platform date dialog preset to the year, month and day set on it, or to today, and
 * reports the chosen date to a DatePickerListener. Callers use months 1 to 12, which are converted
 * to Calendar's 0-based months inside. The setters must be called before the dialog is created.
 */
package com.mirivia.app720.app.features.pickers.date

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment
import java.util.Calendar

class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {

    private var listener: DatePickerListener? = null
    private var year: Int? = null
    private var month: Int? = null
    private var day: Int? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        var year = this.year
        // For example, setMonth(3) yields 2, the value DatePickerDialog uses for March.
        var month = this.month?.minus(1)
        var day = this.day

        // If any one part is unset, all three come from the current date, not just the missing
        // one.
        if (year == null || month == null || day == null) {
            val c = Calendar.getInstance()

            year = c.get(Calendar.YEAR)
            month = c.get(Calendar.MONTH)
            day = c.get(Calendar.DAY_OF_MONTH)
        }

        return DatePickerDialog(activity!!, this, year, month, day)
    }

    fun setListener(listener: DatePickerListener?) {
        this.listener = listener
    }

    fun setYear(year: Int?) {
        this.year = year
    }

    fun setMonth(month: Int?) {
        this.month = month
    }

    fun setDay(day: Int?) {
        this.day = day
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        // Adds one back, so a dialog month of 11 reaches the listener as 12.
        listener?.onDateSet(year, month + 1, dayOfMonth)
    }
}
