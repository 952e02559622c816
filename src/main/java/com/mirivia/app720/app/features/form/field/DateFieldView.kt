/*
 * Shows a date form field that opens a date picker when tapped and keeps the date as separate day,
 * month and year parts. The starting date comes from value, or else defaultValue, and is parsed
 * once during construction. The picker is seeded with the current parts and reports the chosen
 * date back through onDateSet. Every change goes through updateText, which writes the field text
 * only when all three parts are set. value() returns that text, while isValid checks the three
 * parts rather than the text.
 */
package com.mirivia.app720.app.features.form.field

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.mirivia.app720.app.features.form.FormFragment
import com.mirivia.app720.app.features.pickers.date.DatePickerFragment
import com.mirivia.app720.app.features.pickers.date.DatePickerListener
import com.mirivia.app720.util2.hideSoftKeyboard
import com.mirivia.theswanhotelcollection.R
import java.util.Calendar

class DateFieldView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?, defStyleAttr: Int, private val activity: AppCompatActivity,
    title: String?, val placeHolder: String?, defaultValue: String?, value: String?, private val required: Boolean,
    description: String?, formFragment: FormFragment
) : LinearLayout(context, attrs, defStyleAttr), FormField, DatePickerListener {

    private val descriptionView: TextView
    private val titleView: TextView
    private val valueField: EditText
    private val errorView: TextView

    /**
     * All three stay null until a date is parsed or picked; updateText and isValid treat any null
     * part as no date.
     */
    private var day: Int? = null
    private var month: Int? = null
    private var year: Int? = null

    init {

        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        orientation = VERTICAL

        inflate(context, R.layout.g_form_date, this)

        this.descriptionView = findViewById(R.id.textViewDescription)
        this.titleView = findViewById(R.id.textViewTitle)
        this.valueField = findViewById(R.id.editTextValue)
        this.errorView = findViewById(R.id.textViewError)

        setTitle(titleView, title, required, formFragment.accentColor, formFragment.highlightColor)
        setDescription(descriptionView, description)
        setError(errorView, null)

        val dateStr: String? = when {
            !value.isNullOrBlank() -> value
            !defaultValue.isNullOrBlank() -> defaultValue
            else -> null
        }

        // Accepts either "today" or a date written as day/month/year
        if (!dateStr.isNullOrBlank()) {
            if (dateStr == "today") {
                val date = Calendar.getInstance()
                day = date.get(Calendar.DAY_OF_MONTH)
                // Calendar months count from 0, so one is added to match the 1-based month read
                // from the day/month/year form.
                month = date.get(Calendar.MONTH) + 1
                year = date.get(Calendar.YEAR)
            } else {
                val dateComponents = dateStr.split("/")
                // Any other shape, such as "5-3" giving one part, leaves the parts null and the
                // text unchanged. A part that is not an integer makes toInt throw while the view
                // is being constructed.
                if (dateComponents.size == 3) {
                    day = dateComponents[0].toInt()
                    month = dateComponents[1].toInt()
                    year = dateComponents[2].toInt()
                }
            }
            updateText()
        }

        valueField.hint = activity.getString(R.string.forms_select_date)
        // Both the text field and the row itself open the picker, so a tap on either works.
        valueField.setOnClickListener { showDatePicker() }
        setOnClickListener { showDatePicker() }
    }

    private fun showDatePicker() {
        activity.hideSoftKeyboard()
        DatePickerFragment().also {
            it.setListener(this)
            it.setYear(year)
            it.setMonth(month)
            it.setDay(day)
        }.also { it.show(activity.supportFragmentManager, "timePicker") }
    }

    private fun updateText() {
        if (day != null && month != null && year != null)
            // Day and month are zero-padded to two digits, and the year is written as it is; day 5
            // and month 3 give "05/03/" followed by the year.
            valueField.setText("${String.format("%02d", day)}/${String.format("%02d", month)}/$year")
    }

    override fun isValid(): Boolean {
        if (required && (day == null || month == null || year == null)) {
            setError(errorView, context.getString(R.string.forms_error_required_field))
            return false
        } else {
            setError(errorView, null)
        }

        return true
    }

    /**
     * Returns the displayed text, so a date parsed from input comes back in the zero-padded
     * day/month/year form, not as the raw string.
     */
    override fun value(): String = valueField.text.toString()

    /**
     * Stores the picker's parts exactly as given, with no month conversion, then refreshes the
     * text.
     */
    override fun onDateSet(year: Int, month: Int, day: Int) {
        this.day = day
        this.month = month
        this.year = year
        updateText()
    }
}
