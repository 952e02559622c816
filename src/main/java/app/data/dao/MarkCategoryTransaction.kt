/*
 * Sets isMarked only when the category exists and its code equals the given code exactly;
 * otherwise nothing changes.
 */
package app.data.dao

import io.realm.Realm

internal class MarkCategoryTransaction(
    private val categoryId: String,
    private val code: String
) : Realm.Transaction {

    override fun execute(realmTransaction: Realm) {
        val category = AppDao(realmTransaction).categoryRepository.queryById(categoryId).findFirst()
        if (category != null && category.code == code) {
            category.isMarked = true
        }
    }
}
