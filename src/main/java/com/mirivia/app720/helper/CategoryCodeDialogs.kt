/*
 * Drives the password prompts that guard a category. handleCategoryClick chooses between entering
 * a code and a keep-or-change choice, based on whether the category already stores a code.
 * submitCode checks typed input against a code the caller supplies. Each entry prompt comes from
 * buildCodeDialog, and the typed text is accent-stripped and lower-cased in the default locale
 * before use. On success the category is fetched again by id through activity.dao and passed to
 * OnClickManager; otherwise a wrong-code message appears.
 */
package com.mirivia.app720.helper

import android.text.InputType
import app.content.model.Category
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.OnClickManager
import com.mirivia.app720.util2.stripAccents
import com.mirivia.theswanhotelcollection.R
import com.afollestad.materialdialogs.MaterialDialog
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
            input(activity.getString(R.string.code), "") { dialog, input ->
                val code = input.trim().stripAccents().lowercase(Locale.getDefault()).takeIf { it.isNotEmpty() }
                // Input that is blank after trimming is never saved and falls through to the
                // wrong-code message.
                if (code != null) {
                    // The code is saved before the category is looked up again, and that freshly
                    // read record is what gets dispatched.
                    activity.dao.categoryRepository.updateCodeSheets(categoryId, code)
                    activity.dao.categoryDao.findCategory(categoryId)?.let {
                        OnClickManager.instance.dispatchCategory(activity, it)
                        // Returning from the input lambda is the only way to skip the wrong-code
                        // dialog below, and it happens only when the category is found.
                        return@input
                    }
                }

                // Reached for blank input, or when findCategory returns null for the id after the
                // code was saved.
                MaterialDialog.Builder(activity).apply {
                    title(activity.resources.getString(R.string.dialog_wrong_code_title))
                    content(activity.resources.getString(R.string.dialog_wrong_code_content))
                    cancelable(true)
                    positiveText(activity.resources.getString(android.R.string.ok))
                }.show()
            }
        }.show()
    }

    /**
     * Shows a dialog with options to change the code or continue with the existing code.
     */
    private fun showSameCodeDialog(activity: AppActivity, categoryId: String) {
        MaterialDialog.Builder(activity).apply {
            title(activity.resources.getString(R.string.dialog_enter_code_title_category))
            content(activity.resources.getString(R.string.dialog_enter_code_same_code))
            negativeText(activity.resources.getString(R.string.change))
            positiveText(activity.resources.getString(R.string.text_continue))
            cancelable(true)
            // Continue dispatches the category with its stored code; nothing happens if the id no
            // longer resolves.
            onPositive { dialog, which ->
                activity.dao.categoryDao.findCategory(categoryId)?.let {
                    OnClickManager.instance.dispatchCategory(activity, it)
                }
            }
            // Change opens a fresh entry dialog, which then overwrites the stored code through
            // updateCodeSheets.
            onNegative { dialog, which ->
                activity.dao.categoryDao.findCategory(categoryId)?.let {
                    showCodeEntryDialog(activity, it.id)
                }
            }
        }.show()
    }

    /**
     * Shows a code dialog; if the entered code matches [code], stores it and opens
     * the category when it is protected.
     */
    fun submitCode(activity: AppActivity, categoryId: String, code: String) {
        buildCodeDialog(activity).apply {
            input(activity.getString(R.string.code), "") { dialog, input ->
                val submitted = input.stripAccents().lowercase(Locale.getDefault())
                if (submitted == code) {
                    activity.dao.categoryRepository.markCategory(categoryId, code)
                    activity.dao.categoryDao.findCategory(categoryId)?.let {
                        // The category opens only when hasCode is true; otherwise the code is just
                        // recorded and the dialog closes.
                        if (it.hasCode) {
                            OnClickManager.instance.openCategoryById(activity, categoryId)
                        }
                    }
                } else {
                    MaterialDialog.Builder(activity).apply {
                        title(activity.resources.getString(R.string.dialog_wrong_code_title))
                        content(activity.resources.getString(R.string.dialog_wrong_code_content))
                        cancelable(true)
                        positiveText(activity.resources.getString(android.R.string.ok))
                    }.show()
                }
            }
        }.show()
    }

    private fun buildCodeDialog(activity: AppActivity): MaterialDialog.Builder {
        return MaterialDialog.Builder(activity).apply {
            title(activity.resources.getString(R.string.dialog_enter_code_title_category))
            content(activity.resources.getString(R.string.dialog_enter_code_content_category))
            // The password variation masks the typed characters on screen.
            inputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            negativeText(activity.resources.getString(android.R.string.cancel))
            cancelable(true)
        }
    }

    /**
     * Handles the category-password flow: asks for a code, or offers to keep the stored one.
     * @param category The category to open after successful password entry.
     */
    fun handleCategoryClick(activity: AppActivity, category: Category) {
        // An empty stored code goes straight to code entry; any stored code first offers to keep
        // it or change it.
        if (category.code.isEmpty()) {
            showCodeEntryDialog(activity, category.id)
        } else {
            showSameCodeDialog(activity, category.id)
        }
    }
}
