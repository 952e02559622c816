/*
 * Finds the items just before and after a given item in its category's sorted list, for stepping
 * between neighbors. found is set only when the item is located in that list.
 */
package com.mirivia.app720.app.features.sheet

import com.mirivia.app720.app.AppActivity
import app.data.dao.AppDao
import app.content.model.ContentItem
import app.download.postSort

class SheetNeighbors(activity: AppActivity, dao: AppDao, sheetId: String, sheetCategoryId: String?) {
    var found = false
        private set

    var previous: ContentItem? = null

    var next: ContentItem? = null

    /**
     * run lets each return@run leave early. found then stays false and both neighbors stay null
     * when there is no category id, no category, navigation is disabled, or the item is absent
     * from the list.
     */
    init { run {
        if (sheetCategoryId == null) {
            return@run
        }

        val category = dao.categoryRepository.findCategory(sheetCategoryId) ?: return@run

        if (!category.isSheetNavigationEnabled) {
            return@run
        }

        val sheets = dao.sheetRepository.queryByCategory(category, null, true, false).findAll()
        // The order depends on the category and the user's current location value.
        val sortedSheets = sheets.postSort(category, activity.mUserLocationViewModel.getLocation().value).toMutableList()
        val index = sortedSheets.indexOfFirst { it.id == sheetId }

        if (index != -1) {
            found = true
            // Example: at index 0 of 3 items, previous is null and next is item 1; at index 2,
            // next is null.
            previous = if (index > 0) sortedSheets[index - 1] else null
            next = if (index < sortedSheets.count() - 1) sortedSheets[index + 1] else null
        }
    } }
}
