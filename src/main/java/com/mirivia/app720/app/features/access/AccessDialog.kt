package com.mirivia.app720.app.features.access

import app.content.model.Category
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.app.AppActivity
import com.mirivia.theswanhotelcollection.R

/**
 * Tells the user that a category's content can't be opened now (not published yet, or no longer
 * published).
 */
object AccessDialog {

    fun show(activity: AppActivity, category: Category) {
        MaterialDialog.Builder(activity)
                .title(category.title)
                .content(R.string.access_unavailable_content)
                .positiveText(android.R.string.ok)
                .cancelable(true)
                .show()
    }
}
