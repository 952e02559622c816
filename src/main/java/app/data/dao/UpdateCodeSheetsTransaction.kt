/*
 * Stores codeSheets on a category and sets codeUnlocked on every sheet found for that category id
 * and code; a missing category changes nothing.
 */
package app.data.dao

import io.realm.Realm

internal class UpdateCodeSheetsTransaction(
    private val categoryId: String,
    private val codeSheets: String
) : Realm.Transaction {

    override fun execute(realmTransaction: Realm) {
        AppDao(realmTransaction).run {
            categoryRepository.queryById(this@UpdateCodeSheetsTransaction.categoryId).findFirst()?.apply {
                // The label selects the constructor value, because inside apply a plain codeSheets
                // means the category's own field.
                this.codeSheets = this@UpdateCodeSheetsTransaction.codeSheets

                sheetRepository
                    .queryByCategoryAndCode(this@UpdateCodeSheetsTransaction.categoryId, this@UpdateCodeSheetsTransaction.codeSheets)
                    .findAll().forEach { sheet ->
                        sheet.codeUnlocked = true
                    }
            }
        }
    }
}
