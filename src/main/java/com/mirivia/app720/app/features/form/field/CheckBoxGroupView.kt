/*
 * Builds a vertical multi-choice form field from a list of (stored value, label) pairs. It reports
 * the checked stored values as one comma-joined string. Construction fills the title, description
 * and hidden error view through the FormField helpers. It then creates one checkbox per option and
 * records which stored value each checkbox stands for. Validation and value() both read the
 * current checked state through that map, so they reflect any toggling done after construction.
 */
package com.mirivia.app720.app.features.form.field

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.mirivia.app720.app.features.form.FormFragment
import com.mirivia.theswanhotelcollection.R

class CheckBoxGroupView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?, defStyleAttr: Int,
    title: String?, value: String?, defaultValue: String?, options: List<Pair<String, String>>,
    private val required: Boolean, description: String?, formFragment: FormFragment
) : LinearLayout(context, attrs, defStyleAttr), FormField {

    private val checkBoxContainer: LinearLayout
    private val titleView: TextView
    private val descriptionView: TextView
    private val errorView: TextView
    /**
     * Maps each created checkbox to the first element of its option pair; this is the only link
     * from a checkbox back to its stored value.
     */
    private val checkBoxValues = HashMap<CheckBox, String>()

    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        orientation = VERTICAL

        inflate(context, R.layout.g_form_checkbox_group, this)

        this.checkBoxContainer = findViewById(R.id.linearLayoutCheckBoxes)
        this.titleView = findViewById(R.id.textViewTitle)
        this.descriptionView = findViewById(R.id.textViewDescription)
        this.errorView = findViewById(R.id.textViewError)

        setTitle(titleView, title, required, formFragment.accentColor, formFragment.highlightColor)
        setDescription(descriptionView, description)
        setError(errorView, null)

        val selectedValue = getSelectedValue(value, defaultValue)
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        options.forEach {
            val checkBox = inflater.inflate(R.layout.g_form_checkbox, checkBoxContainer, false) as CheckBox
            // Matches whole elements after splitting on commas, with no trimming: "a,b" checks
            // options "a" and "b", but "a, b" yields " b", which leaves "b" unchecked.
            checkBox.isChecked = selectedValue?.contains(it.first) ?: false
            checkBox.text = it.second

            checkBoxContainer.addView(checkBox)
            checkBoxValues[checkBox] = it.first
        }

        // Only the last checkbox loses its background; every earlier one keeps the background from
        // its layout.
        if (checkBoxContainer.childCount > 0) {
            checkBoxContainer.getChildAt(checkBoxContainer.childCount - 1).background = null
        }
    }

    private fun getSelectedValue(value: String?, defaultValue: String?): List<String>? {
        return when {
            // A non-blank value wins over defaultValue, and a blank one falls back to it; with
            // both blank, nothing starts checked.
            !value.isNullOrBlank() -> value.split(",")
            !defaultValue.isNullOrBlank() -> defaultValue.split(",")
            else -> null
        }
    }

    private fun getSelectedValues(): List<String> {
        val values: MutableList<String> = ArrayList()

        checkBoxValues.forEach {
            if (it.key.isChecked) values.add(it.value)
        }

        return values
    }

    fun isNoneChecked(): Boolean {
        return checkBoxValues.none { it.key.isChecked }
    }

    override fun isValid(): Boolean {
        if (required && isNoneChecked()) {
            setError(errorView, context.getString(R.string.forms_error_required_field))
            return false
        } else {
            setError(errorView, null)
        }

        return true
    }

    /**
     * Puts a comma before each checked value and drops the first character, so checked "a" and "b"
     * give "a,b", and none checked gives "".
     */
    override fun value(): String = getSelectedValues().fold("") { acc, i -> "$acc,$i" }.drop(1)
}
