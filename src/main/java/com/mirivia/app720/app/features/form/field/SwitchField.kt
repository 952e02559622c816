/*
 * A single on/off choice whose value is the given key when switched on and an empty string when
 * off. The switch starts on only when the initial value equals key, or, if the initial value is
 * blank, when the fallback value does. Tapping anywhere on the row toggles the switch. isValid
 * treats a required field as filled only while the switch is on.
 */
package com.mirivia.app720.app.features.form.field

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.mirivia.app720.app.features.form.FormFragment
import com.mirivia.theswanhotelcollection.R

class SwitchField(
        context: Context,
        attrs: AttributeSet?,
        defStyle: Int,
        title: String?,
        initialValue: String?,
        fallbackValue: String?,
        val key: String,
        private val required: Boolean,
        description: String?,
        formFragment: FormFragment
) : LinearLayout(context, attrs, defStyle), FormField {

    private val switchView: Switch
    private val titleView: TextView
    private val descriptionView: TextView
    private val errorView: TextView

    init {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        orientation = LinearLayout.VERTICAL
        inflate(context, R.layout.g_form_switch, this)

        switchView = findViewById(R.id.viewSwitch)
        titleView = findViewById(R.id.textViewTitle)
        descriptionView = findViewById(R.id.textViewDescription)
        errorView = findViewById(R.id.textViewError)

        setTitle(titleView, title, required, formFragment.accentColor, formFragment.highlightColor)
        setDescription(descriptionView, description)
        setError(errorView, null)

        // For example, with key "accept", initial "" and fallback "accept", the switch starts on.
        // A non-blank initial value that differs from key starts it off even if the fallback
        // matches.
        val value = when {
            initialValue.isNullOrBlank().not() -> initialValue == key
            fallbackValue.isNullOrBlank().not() -> fallbackValue == key
            else -> false
        }

        // Row clicks flip the switch, so the whole field responds to taps, not only the switch
        // itself.
        setOnClickListener { switchView.isChecked = switchView.isChecked.not() }

        switchView.isChecked = value
    }

    /**
     * A required switch acts as a must-accept box: it fails while off and shows the required-field
     * error.
     */
    override fun isValid(): Boolean =
            if (required && switchView.isChecked.not()) {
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

    override fun setError(textViewError: TextView, error: String?) =
            super.setError(textViewError, error)

    /**
     * Sends key rather than a boolean when on, so the form receives the same string that switches
     * it on at start.
     */
    override fun value(): String =
            if (switchView.isChecked) key else ""
}
