package app.data.dao

import android.util.LongSparseArray

class ComponentDao(
    private val dao: AppDao
) {
    /**
     * Save the specified [componentsValues] for component sheets concerning [appId] into database.
     *
     * @param appId The form identifier.
     */
    fun saveComponents(appId: Long, componentsValues: LongSparseArray<String>) {
        // Synchronous: the caller waits until the commit finishes, unlike deleteComponents.
        dao.realm.executeTransaction(SaveComponentsTransaction(appId, componentsValues))
    }

    /**
     * Delete the local component values for the specified [appId].
     *
     * @param appId The identifier of the stored component values.
     */
    fun deleteComponents(appId: Long) {
        // Asynchronous with no callbacks, so callers get no signal on completion or failure.
        dao.realm.executeTransactionAsync(DeleteComponentsTransaction(appId))
    }
}
