/*
 * Defines the contract every form field view keeps. isValid checks the field and shows or clears
 * its error, and value gives the field's answer as a string. Default helpers fill a field's title,
 * description and error views, and each helper hides its view when there is nothing to show.
 */
package com.mirivia.app720.app.features.form.field

import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView

interface FormField {

    fun isValid(): Boolean
    fun value(): String

    fun setTitle(
        textViewTitle: TextView, title: String?, required: Boolean, titleColor: Int, highlightedRequired: Int,
    ) {
        val builder = SpannableStringBuilder()

        if (!title.isNullOrBlank()) {
            val spannableTitle = SpannableString(title)
            spannableTitle.setSpan(ForegroundColorSpan(titleColor), 0, spannableTitle.length, 0)
            builder.append(spannableTitle)
        }
        // The asterisk is appended after the title in its own colour, so a required field with a
        // blank title still shows a lone "*".
        if (required) {
            val spannableRequired = SpannableString("*")
            spannableRequired.setSpan(ForegroundColorSpan(highlightedRequired), 0, spannableRequired.length, 0)
            builder.append(spannableRequired)
        }

        // The title view is hidden only when there is neither a title nor the required mark.
        if (builder.toString().isNotBlank()) {
            textViewTitle.setText(builder, TextView.BufferType.SPANNABLE)
            textViewTitle.visibility = View.VISIBLE
        } else {
            textViewTitle.visibility = View.GONE
        }
    }

    fun setDescription(textViewDescription: TextView, description: String?) {
        if (description.isNullOrBlank()) {
            textViewDescription.visibility = View.GONE
        } else {
            textViewDescription.text = description
            textViewDescription.visibility = View.VISIBLE
        }
    }

    fun setError(textViewError: TextView, error: String?) {
        // Only null hides the error; any non-null string, even an empty one, makes the view
        // visible.
        if (error == null) {
            textViewError.visibility = View.GONE
        } else {
            textViewError.text = error
            textViewError.visibility = View.VISIBLE
        }
    }
}
