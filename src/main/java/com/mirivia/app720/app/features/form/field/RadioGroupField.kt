/*
 * Shows its options as radio buttons and reports the key of the checked button. Each option pair
 * yields one inflated button labelled with the pair's second element. buttonValues maps that
 * button back to the first element, the key. The initial or fallback key decides which button
 * starts checked. After that, the radio group itself holds the selection, and isValid and value
 * read it by scanning the map.
 */
package com.mirivia.app720.app.features.form.field

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.mirivia.app720.app.features.form.FormFragment
import com.mirivia.theswanhotelcollection.R

class RadioGroupField(
        context: Context,
        attrs: AttributeSet?,
        defStyle: Int,
        title: String?,
        initialValue: String?,
        fallbackValue: String?,
        options: List<Pair<String, String>>,
        private val required: Boolean,
        description: String?,
        formFragment: FormFragment
) : LinearLayout(context, attrs, defStyle), FormField {
    private val radioGroup: RadioGroup
    private val titleView: TextView
    private val descriptionView: TextView
    private val errorView: TextView
    /**
     * Keyed by button instance. A HashMap keeps no order, so value() and isNoneChecked() visit the
     * buttons in no fixed order.
     */
    private val buttonValues: MutableMap<RadioButton, String>

    init {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        orientation = LinearLayout.VERTICAL
        LinearLayout.inflate(context, R.layout.g_form_radio_button_group, this)

        this.buttonValues = HashMap()

        radioGroup = findViewById(R.id.radioGroup)
        titleView = findViewById(R.id.textViewTitle)
        descriptionView = findViewById(R.id.textViewDescription)
        errorView = findViewById(R.id.textViewError)

        setTitle(titleView, title, required, formFragment.accentColor, formFragment.highlightColor)
        setDescription(descriptionView, description)
        setError(errorView, null)

        // A non-blank initial value wins over a non-blank fallback. For example, initial null and
        // fallback "yes" preselects the option keyed "yes".
        val selectedValue = when {
            initialValue.isNullOrBlank().not() -> initialValue
            fallbackValue.isNullOrBlank().not() -> fallbackValue
            else -> null
        }

        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        options.forEach {
            val radioButton = layoutInflater.inflate(R.layout.g_form_radio_button, radioGroup, false) as RadioButton
            radioButton.text = it.second
            radioGroup.addView(radioButton)
            // The button is added to the group before check runs, so it is already a child when it
            // is checked by id. equals on a null selectedValue gives false, so then no button
            // starts checked.
            if (selectedValue.equals(it.first)) {
                radioGroup.check(radioButton.id)
            }
            buttonValues[radioButton] = it.first
        }

        // Clears the background of the last button only. With no options the group is empty and
        // this step is skipped.
        if (radioGroup.childCount > 0) {
            radioGroup.getChildAt(radioGroup.childCount - 1).setBackgroundDrawable(null)
        }

    }

    /**
     * A required group with nothing checked fails and shows the required-field error; otherwise
     * the error is cleared.
     */
    override fun isValid(): Boolean =
            if (required && isNoneChecked()) {
                setError(errorView, context.getString(R.string.forms_error_required_field))
                false
            } else {
                setError(errorView, null)
                true
            }

    override fun setDescription(textViewDescription: TextView, description: String?) =
            super.setDescription(textViewDescription, description)


    override fun setTitle(textViewTitle: TextView, title: String?, isRequired: Boolean, accentColor: Int, highlightColor: Int) {
        super.setTitle(textViewTitle, title, isRequired, accentColor, highlightColor)
    }

    /**
     * True when no mapped button is checked, including when there are no options at all.
     */
    fun isNoneChecked(): Boolean {
        for (entry in buttonValues.entries) {
            if (entry.key.isChecked) {
                return false
            }
        }
        return true
    }

    override fun setError(textViewError: TextView, error: String?) =
            super.setError(textViewError, error)

    /**
     * Folds over all entries and keeps the key of a checked button, or "" if none is checked. A
     * radio group checks at most one button at a time, so the map's order does not change the
     * result.
     */
    override fun value() =
            buttonValues.entries.fold("") { acc, to ->
                if (to.key.isChecked) to.value else acc
            }
}
