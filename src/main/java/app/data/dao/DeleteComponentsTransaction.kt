package app.data.dao

import app.content.model.SheetNotice
import app.download.deleteAllSubObjectsOrClearReferencesFromRealm
import io.realm.Realm

/**
 * Transaction to delete the component values for an application.
 *
 */
internal class DeleteComponentsTransaction(private val appId: Long) : Realm.Transaction {

    override fun execute(realm: Realm) {
        // Get the stored component values
        val configuration = AppDao(realm)
              .realm.where(SheetNotice::class.java)
              .equalTo("id", appId)
              .findFirst()
        // If nothing is stored, this does nothing.
        if (configuration != null) {
            // Linked entries are deleted before the parent, while the parent can still reach them.
            configuration.deleteAllSubObjectsOrClearReferencesFromRealm()
            configuration.deleteFromRealm()
        }
    }
}
