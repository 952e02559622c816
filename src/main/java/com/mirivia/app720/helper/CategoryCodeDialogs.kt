package com.mirivia.app720.helper

import android.text.InputType
import app.content.model.Category
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.OnClickManager
import com.mirivia.app720.util2.StringUtils
import com.mirivia.theswanhotelcollection.R
import d.a.a.MaterialDialog
import java.util.Locale

/**
 * Category password/code dialogs.
 */
object CategoryCodeDialogs {

    /**
     * Shows a dialog to enter the category password.
     */
    private fun showCodeEntryDialog(activity: AppActivity, categoryId: String) {
        buildCodeDialog(activity).apply {
            j(activity.getString(R.string.code), "") { dialog, input ->
                val code = StringUtils.stripAccents(input.trim()).lowercase(Locale.getDefault()).takeIf { it.isNotEmpty() }
                if (code != null) {
                    // The code is stored before the lookup, so it stays saved even if the category
                    // is then not found.
                    activity.dao.categoryDao.setCode(categoryId, code)
                    activity.dao.categoryDao.findCategory(categoryId)?.let {
                        OnClickManager.instance.dispatchCategory(activity, it)
                        // Leaves the callback early, so the wrong-code dialog below shows only
                        // when no code was entered or the category no longer exists.
                        return@j
                    }
                }

                MaterialDialog.Builder(activity).apply {
                    D(activity.resources.getString(R.string.dialog_wrong_code_title))
                    f(activity.resources.getString(R.string.dialog_wrong_code_content))
                    b(true)
                    y(activity.resources.getString(android.R.string.ok))
                }.B()
            }
        }.B()
    }

    /**
     * Shows a dialog with options to change the code or continue with the existing code.
     */
    private fun showSameCodeDialog(activity: AppActivity, categoryId: String) {
        MaterialDialog.Builder(activity).apply {
            D(activity.resources.getString(R.string.dialog_enter_code_title_category))
            f(activity.resources.getString(R.string.dialog_enter_code_same_code))
            r(activity.resources.getString(R.string.change))
            y(activity.resources.getString(R.string.text_continue))
            b(true)
            // Dispatches the category with its stored code unchanged.
            w { dialog, which ->
                activity.dao.categoryDao.findCategory(categoryId)?.let {
                    OnClickManager.instance.dispatchCategory(activity, it)
                }
            }
            // Re-reads the category and reopens code entry; nothing happens if it has been
            // removed.
            v { dialog, which ->
                activity.dao.categoryDao.findCategory(categoryId)?.let {
                    showCodeEntryDialog(activity, it.id)
                }
            }
        }.B()
    }

    /**
     * Shows a code dialog; if the entered code matches [code], stores it and opens
     * the category when it is protected.
     */
    fun submitCode(activity: AppActivity, categoryId: String, code: String) {
        buildCodeDialog(activity).apply {
            j(activity.getString(R.string.code), "") { dialog, input ->
                val submitted = StringUtils.stripAccents(input).lowercase(Locale.getDefault())
                if (submitted == code) {
                    activity.dao.categoryDao.markCodeVerified(categoryId, code)
                    activity.dao.categoryDao.findCategory(categoryId)?.let {
                        // Unprotected categories are only marked verified, not opened.
                        if (it.isProtected) {
                            OnClickManager.instance.openCategoryById(activity, categoryId)
                        }
                    }
                } else {
                    MaterialDialog.Builder(activity).apply {
                        D(activity.resources.getString(R.string.dialog_wrong_code_title))
                        f(activity.resources.getString(R.string.dialog_wrong_code_content))
                        b(true)
                        y(activity.resources.getString(android.R.string.ok))
                    }.B()
                }
            }
        }.B()
    }

    private fun buildCodeDialog(activity: AppActivity): MaterialDialog.Builder {
        return MaterialDialog.Builder(activity).apply {
            D(activity.resources.getString(R.string.dialog_enter_code_title_category))
            f(activity.resources.getString(R.string.dialog_enter_code_content_category))
            l(InputType.TYPE_TEXT_VARIATION_PASSWORD)
            r(activity.resources.getString(android.R.string.cancel))
            b(true)
        }
    }

    /**
     * Handles the category-password flow: asks for a code, or offers to keep the stored one.
     * @param category The category to open after successful password entry.
     */
    fun handleCategoryClick(activity: AppActivity, category: Category) {
        // An empty stored code means none was entered yet; otherwise the user may keep or replace
        // it.
        if (category.code.isEmpty()) {
            showCodeEntryDialog(activity, category.id)
        } else {
            showSameCodeDialog(activity, category.id)
        }
    }
}
