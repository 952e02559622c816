/*
 * Lays out a titled group of form items and arranges image fields into horizontal rows of at most
 * columnCount each. The constructor inflates the fieldset layout and fills in the title and
 * description. addImage then puts each image field into the last row while that row has room, or
 * starts a new row, and sizes the image as a square from the screen width. As a field it always
 * reports valid and an empty value, so it adds no data of its own to the form.
 */
package com.mirivia.app720.app.features.form.field

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.Display
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.mirivia.app720.app.features.form.FormFragment
import com.mirivia.app720.util2.convertDpToPixel
import com.mirivia.app720.app.features.form.field.FormField as IFormField
import com.mirivia.theswanhotelcollection.R

class FieldSetView
constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int,
            isRequired: Boolean, title: String?, description: String?,
            val columnCount: Int, formFragment: FormFragment)
    : LinearLayout(context, attrs, defStyleAttr), IFormField {

    val textViewTitle: TextView
    val textViewDescription: TextView

    init {

        this.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        this.orientation = LinearLayout.VERTICAL

        View.inflate(context, R.layout.g_form_fieldset, this)

        textViewTitle = this.findViewById(R.id.textViewTitle)
        textViewDescription = this.findViewById(R.id.textViewDescription)

        this.setTitle(textViewTitle, title, isRequired, formFragment.accentColor, formFragment.highlightColor)
        this.setDescription(textViewDescription, description)
    }

    override fun isValid(): Boolean {
        return true
    }

    override fun value(): String {
        return ""
    }

    fun addImage(gFormImageView: ImageFieldView) {
        var rowLayout: LinearLayout? = null
        // When the view has no children, getChildAt returns null, which fails the is-check below,
        // so a new row is started.
        val lastRow = this.getChildAt(this.childCount - 1)

        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display: Display = wm.defaultDisplay
        val size = Point()
        display.getSize(size)
        val screenWidth: Int = size.x - context.convertDpToPixel(44f)
        var imageWidth = (screenWidth - context.convertDpToPixel(4f) * 2 * columnCount)

        if (lastRow is LinearLayout && lastRow.childCount < columnCount ) {
            rowLayout = lastRow
        } else {
            rowLayout = LinearLayout(context)
            rowLayout.orientation = LinearLayout.HORIZONTAL
            rowLayout.gravity = Gravity.CENTER_HORIZONTAL
            this.addView(rowLayout)
            // The params are read only after addView, because addView gives default params to a
            // child that has none. Read before it, they would be null.
            val rowParams = rowLayout.layoutParams
            rowParams.width = MATCH_PARENT
            rowParams.height = WRAP_CONTENT
            rowLayout.layoutParams = rowParams
        }

        rowLayout.addView(gFormImageView)

        imageWidth /= columnCount

        gFormImageView.textViewTitle.visibility = View.GONE
        textViewDescription.visibility = View.GONE
        // Weight 1 on every image field splits the row's width evenly among the images in it.
        gFormImageView.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 1f)

        val innerImageView = gFormImageView.imageViewPhoto

        // Width and height both take imageWidth, so the photo slot is square.
        val imageViewParams = innerImageView.layoutParams
        imageViewParams.width = imageWidth
        imageViewParams.height = imageWidth
        innerImageView.layoutParams = imageViewParams
    }

}
