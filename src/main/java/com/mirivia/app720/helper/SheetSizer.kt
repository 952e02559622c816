/*
 * Gives each content item a height from its lock state, game type, index and level, and sums these
 * heights over a list.
 */
package com.mirivia.app720.helper

import app.content.model.ContentItem

object SheetSizer {

    private const val minHeight = 5


    fun getSheetHeight(sheet: ContentItem): Int {
        if (sheet.isLocked) {
            if (sheet.buttonActionType == ContentItem.TYPE_PUZZLE) {
                // Example: index 20 and gameLevel 12 give 20 - 2 = 18; index 6 and level 12 give
                // 4, which is raised to minHeight 5.
                return maxOf(minHeight, sheet.index - (sheet.gameLevel - 10))
            } else if (sheet.buttonActionType == ContentItem.TYPE_QUIZZ) {
                return maxOf(minHeight, sheet.index - sheet.gameLevel)
            } else if (sheet.buttonActionType == ContentItem.TYPE_MEMORY ||
                        sheet.buttonActionType == ContentItem.TYPE_FREE_QUIZZ) {
                // Memory and free quiz items return the index with no minimum; unlocked items and
                // other types fall through to 0.
                return sheet.index
            }
        }
        return 0
    }

    /**
     * An empty list folds to 0.
     */
    fun getTotalHeight(sheets: List<ContentItem>): Int =
            sheets.fold(0) { acc: Int, sheet: ContentItem -> acc + getSheetHeight(sheet) }

}
