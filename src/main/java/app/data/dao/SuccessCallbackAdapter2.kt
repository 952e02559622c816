package app.data.dao

import io.realm.Realm

/** Callback adapter to pass [Realm] success events to a [callback]. */
internal class SuccessCallbackAdapter2(private val callback: () -> Unit) : Realm.Transaction.OnSuccess {

    /**
     * Passes the async transaction's completion to the callback unchanged.
     */
    override fun onSuccess() {
        callback()
    }
}
