/*
 * Shows one text, e-mail, multi-line or number form component as a labelled input and checks what
 * is typed into it. The constructor maps the component type to an InputType and inflates the
 * layout. It then takes the starting text from the passed value, or else from the component
 * default, sets the keyboard and line count for the type, and shows a hint and a suffix. A number
 * component of type select with both bounds set cannot be typed into; a tap opens
 * showNumberPicker, which lists stepped values in a dialog. isValid checks the trimmed text and
 * writes at most one message to the error view, and value returns the same trimmed text.
 */
package com.mirivia.app720.app.features.form.field

import android.content.Context
import android.text.InputFilter
import android.text.InputType as AndroidInputType
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.GravityCompat
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.features.form.FormFragment
import com.mirivia.app720.util2.hideSoftKeyboard
import com.mirivia.app720.util2.isEmailValid
import com.mirivia.theswanhotelcollection.R
import com.afollestad.materialdialogs.MaterialDialog
import app.content.model.FormField
import com.mirivia.app720.app.features.form.field.FormField as IFormField
import kotlin.math.floor

class FormEditText
constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int,
            val component: FormField, value: String?, val formFragment: FormFragment,
            val activity: AppActivity) : LinearLayout(context, attrs, defStyleAttr), IFormField {

    // Unknown component types fall back to TEXT_FIELD in the mapping below.
    enum class InputType {TEXT_FIELD, EMAIL, TEXT_AREA, NUMBER }

    // Assigned at the start of init, before any code that reads it.
    private lateinit var inputType: InputType

    private var titleView: TextView
    private var editText: EditText
    private var descriptionView: TextView
    private var suffixView: TextView
    private var errorView: TextView



    init {

        inputType = when(component.type) {
            FormField.TYPE_TEXTFIELD -> InputType.TEXT_FIELD
            FormField.TYPE_EMAIL -> InputType.EMAIL
            FormField.TYPE_TEXTAREA -> InputType.TEXT_AREA
            FormField.TYPE_NUMBER -> InputType.NUMBER
            else -> InputType.TEXT_FIELD
        }

        this.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        this.orientation = LinearLayout.VERTICAL

        LinearLayout.inflate(context, R.layout.g_form_edittext, this)

        titleView = this.findViewById(R.id.textViewTitle)
        editText = this.findViewById(R.id.editTextValue)
        descriptionView = this.findViewById(R.id.textViewDescription)
        suffixView = this.findViewById(R.id.textViewSuffix)
        errorView = this.findViewById(R.id.textViewError)

        this.setTitle(titleView, component.title, component.isRequired, formFragment.accentColor, formFragment.highlightColor)
        this.setDescription(descriptionView, component.description)
        this.setError(errorView, null)

        // A non-blank passed value wins over the component default; a null or blank value falls
        // through to the default.
        var defaultValue: String? = null

        if (!value.isNullOrBlank()){
            defaultValue = value
        } else if (!component.defaultValue.isNullOrBlank()){
            // This token stands for the e-mail of the signed-in user
            defaultValue = if (component.defaultValue == "[current-user:mail]"){
                // If the query finds no user, the ?. chain yields null and the field starts empty.
                activity.dao.salesHoursDao.queryConnectedUsers().findFirst()?.email
            } else {
                component.defaultValue
            }
        }

        when(inputType) {
            InputType.TEXT_FIELD -> editText.inputType = AndroidInputType.TYPE_CLASS_TEXT or AndroidInputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            InputType.EMAIL -> editText.inputType = AndroidInputType.TYPE_CLASS_TEXT or AndroidInputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or AndroidInputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
            InputType.TEXT_AREA -> {
                editText.inputType = AndroidInputType.TYPE_CLASS_TEXT or AndroidInputType.TYPE_TEXT_FLAG_MULTI_LINE or AndroidInputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                // maxLength serves as the visible line count: a maxLength of 5 shows 5 lines,
                // while null or 0 shows 3.
                editText.setLines(if (component.maxLength != null && component.maxLength > 0) {
                    component.maxLength
                } else {
                    3
                })
                editText.gravity = GravityCompat.START or Gravity.TOP
                editText.isSingleLine = false
            }
            InputType.NUMBER -> {
                // With readOnly set, the keyboard drops the decimal flag; otherwise decimals can
                // be typed.
                editText.inputType = if (component.readOnly) AndroidInputType.TYPE_CLASS_NUMBER else AndroidInputType.TYPE_CLASS_NUMBER or AndroidInputType.TYPE_NUMBER_FLAG_DECIMAL
                // Both bounds are required here because showNumberPicker builds its range from
                // them with !!.
                if (component.numberType != null && component.numberType == "select" && component.minValue != null && component.maxValue != null) {
                    editText.inputType = AndroidInputType.TYPE_CLASS_NUMBER
                    editText.isFocusable = false
                    editText.isFocusableInTouchMode = false
                    editText.setOnClickListener { showNumberPicker() }
                }
            }
        }

        // A non-zero minLength is installed as a LengthFilter, which caps the entry at that many
        // characters.
        if (component.minLength != 0){
            val filters = arrayOfNulls<InputFilter>(1)
            filters.set(0,InputFilter.LengthFilter(component.minLength))
            editText.setFilters(filters)
        }

        // Set after the filters, so a default longer than the cap is cut by the filter.
        editText.setText(defaultValue)
        // A component placeholder takes precedence; e-mail fields without one get a stock e-mail
        // hint.
        if (!component.placeHolder.isNullOrBlank()) {
            editText.hint = component.placeHolder
        } else if (inputType == InputType.EMAIL) {
            editText.hint = context.getString(R.string.forms_email_placeholder)
        }
        if (!component.suffix.isNullOrBlank()) {
            suffixView.setText(component.suffix)
            suffixView.visibility = View.VISIBLE
        } else {
            suffixView.visibility = View.GONE
        }

    }

    private fun showNumberPicker(){
        activity.hideSoftKeyboard()
        val lst = ArrayList<Int>()
        // precision is the step size; null or a value of 0 or less becomes 1. With minValue 0,
        // maxValue 10 and precision 5, the list is 0, 5, 10.
        val step = component.precision?.takeIf { it > 0 } ?: 1
        for (amount in component.minValue!!..component.maxValue!! step step!!) {
            lst.add(amount)
        }

        val builder = MaterialDialog.Builder(context)
        builder.title(component.title)
        builder.items(lst)
        builder.negativeText(context.getString(R.string.none))
        // -1 preselects no item; the chosen item's text is written into the field.
        builder.itemsCallbackSingleChoice(-1) { _, _, _, text ->
            this.editText.setText(text)
            true
        }
        // The negative button clears the field, so the value becomes empty.
        builder.onNegative { dialog, which -> this.editText.setText(""); }
        builder.show()
    }

    // Checks run in order and the first failure sets its message and returns false. A blank entry
    // in a field that is not required passes.
    override fun isValid(): Boolean {
        val text = this.editText.getText().toString().trim()
        if (component.isRequired && text.isNullOrBlank()) {
            this.setError(errorView, context.resources.getString(R.string.forms_error_required_field))
            return false
        } else if (inputType == InputType.EMAIL && !text.isNullOrBlank() && !text.isEmailValid) {
            this.setError(errorView, context.getString(R.string.forms_error_invalid_email))
            return false
        } else if (inputType == InputType.NUMBER && !text.isNullOrBlank()) {
            // The return inside run leaves isValid itself, so non-numeric text fails with the
            // invalid-number message.
            val number: Double = text.toDoubleOrNull() ?: run {
                this.setError(errorView, context.getString(R.string.forms_error_invalid_number))
                return false
            }
            // With readOnly set, only whole numbers pass: 2.5 floors to 2.0, which differs from
            // 2.5, so it fails.
            if (component.readOnly && floor(number).compareTo(number) != 0) {
                this.setError(errorView, context.getString(R.string.forms_error_number_integer))
                return false
            }
            // When both bounds are set, one range message covers both sides. With min 1 and max
            // 10, an entry of 12 gets this message, and the one-sided checks below apply only when
            // the other bound is null.
            if (component.minValue != null && component.maxValue != null &&
                    (number < component.minValue!! || number > component.maxValue!!)) {
                this.setError(errorView, context.getString(R.string.forms_error_number_out_of_bounds,
                        component.minValue!!, component.maxValue!!))
                return false
            }
            if (component.minValue != null && number < component.minValue!!) {
                this.setError(errorView, context.getString(R.string.forms_error_number_too_low, component.minValue!!))
                return false
            }
            if (component.maxValue != null && number > component.maxValue!!) {
                this.setError(errorView, context.getString(R.string.forms_error_number_too_high, component.maxValue!!))
                return false
            }
        }
        // Clears any message left from an earlier failed check.
        this.setError(errorView, null)
        return true
    }

    override fun value(): String {
        return editText.getText().toString().trim()
    }
}
