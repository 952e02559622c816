/*
 * Realm transaction that sets codeUnlocked only when the given code equals the code stored on the
 * sheet.
 */
package app.data.dao

import io.realm.Realm

internal class SheetCodeUnlocker(private val sheetId: String, private val code: String) : Realm.Transaction {
    override fun execute(realm: Realm) {
        AppDao(realm).sheetRepository
            .querySheetById(sheetId).findFirst()?.apply {
                if (this.code == this@SheetCodeUnlocker.code) codeUnlocked = true
            }
    }
}
