package app.data.dao

import io.realm.Realm

/** Callback adapter to pass [Realm] error events to a [callback]. */
internal class ErrorCallbackAdapter2(private val callback: (Throwable) -> Unit) : Realm.Transaction.OnError {

    /**
     * Passes the async transaction's failure to the callback unchanged.
     */
    override fun onError(e: Throwable) {
        callback(e)
    }
}
