/*
 * Lets the user pick one option from a list shown in a single-choice dialog, and reports the
 * chosen option's key as its value. Options arrive as key/label pairs and are split into parallel
 * key and label lists, so one index links the two. The nullable indice holds the current choice.
 * The constructor seeds it from the initial or fallback key, the dialog callbacks overwrite or
 * clear it, and isValid and value read it. The text box only displays the chosen label, and clicks
 * on it or on the row open the dialog.
 */
package com.mirivia.app720.app.features.form.field

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.features.form.FormFragment
import com.mirivia.app720.util2.hideSoftKeyboard
import com.mirivia.theswanhotelcollection.R
import com.afollestad.materialdialogs.MaterialDialog

class DropdownField(
        context: Context,
        attrs: AttributeSet?,
        defStyle: Int,
        val activity: AppActivity,
        title: String?,
        initialValue: String?,
        fallbackValue: String?,
        val options: List<Pair<String, String>>,
        private val required: Boolean,
        description: String?,
        formFragment: FormFragment
) : LinearLayout(context, attrs, defStyle), FormField {
    private val editText: EditText
    private val titleView: TextView
    private val descriptionView: TextView
    private val errorView: TextView

    /**
     * Position of the chosen option in keys and values, or null when nothing is chosen. A non-null
     * value must stay within the options' range, because value() and the label lookup both index
     * with it.
     */
    var indice: Int? = null
    /**
     * keys[i] and values[i] come from the same option pair, so both lists are filled in options
     * order and are never reordered.
     */
    private val keys: MutableList<String>
    private val values: MutableList<String>

    init {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        orientation = LinearLayout.VERTICAL
        inflate(context, R.layout.g_form_list, this)

        descriptionView = findViewById(R.id.textViewDescription)
        titleView = findViewById(R.id.textViewTitle)
        editText = findViewById(R.id.editTextValue)
        errorView = findViewById(R.id.textViewError)

        this.keys = ArrayList()
        this.values = ArrayList()

        setTitle(titleView, title, required, formFragment.accentColor, formFragment.highlightColor)
        setDescription(descriptionView, description)
        setError(errorView, null)

        for (item in options) {
            this.keys.add(item.first)
            this.values.add(item.second)
        }

        // A blank initial value counts as absent. For example, initial " " with fallback "b" looks
        // up the key "b", and if both are blank nothing is preselected.
        val selectedValue = when {
            initialValue.isNullOrBlank().not() -> initialValue
            fallbackValue.isNullOrBlank().not() -> fallbackValue
            else -> null
        }

        if (selectedValue != null) {
            // Matches against keys, not labels. The first matching key wins when keys repeat, and
            // an unknown key leaves indice null.
            for (e in keys.indices) {
                if (keys[e] == selectedValue) {
                    this.indice = e
                    break
                }
            }
        }

        editText.hint = activity.getString(R.string.forms_select_option)
        // Only a matched key puts its label in the box; otherwise the hint stays visible.
        indice?.let { editText.setText(values[it]) }

        editText.setOnClickListener { openDialog() }

        // Both the text box and the surrounding row open the same dialog.
        setOnClickListener { openDialog() }
    }

    private fun openDialog() {
        activity.hideSoftKeyboard()
        val builder = MaterialDialog.Builder(context)
        builder.title(context.getString(R.string.forms_select_option))
        builder.items(values)
        builder.negativeText(context.getString(R.string.none))
        // Passing -1 preselects no item when indice is null. Returning true from the callback
        // accepts the pick, which stores the item's position and shows its label.
        builder.itemsCallbackSingleChoice(indice ?: -1, MaterialDialog.ListCallbackSingleChoice { _, _, which, text ->
            indice = which
            editText.setText(text)
            true
        })
        // The negative button clears the selection, so a required field fails isValid after it.
        builder.onNegative { _, _ ->
            indice = null
            editText.setText("")
        }
        builder.show()
    }

    override fun isValid(): Boolean {
        // Only a required field with no chosen option fails. Each call also shows or clears the
        // error text as a side effect.
        return if (required && indice == null) {
            setError(errorView, context.getString(R.string.forms_error_required_field))
            false
        } else {
            setError(errorView, null)
            true
        }
    }

    override fun setDescription(textViewDescription: TextView, description: String?) =
            super.setDescription(textViewDescription, description)

    override fun setTitle(textViewTitle: TextView, title: String?, isRequired: Boolean, accentColor: Int, highlightColor: Int){
        super.setTitle(textViewTitle, title, isRequired, accentColor, highlightColor)
    }

    override fun setError(textViewError: TextView, error: String?) =
            super.setError(textViewError, error)

    /**
     * Returns the chosen option's key rather than its label, or an empty string when none is
     * chosen.
     */
    override fun value(): String =
            if (indice != null) keys[indice!!] else ""
}
