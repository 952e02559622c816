package app.data.dao

import io.realm.Realm

/** Adapter for error callbacks in Realm transactions */
internal class ErrorCallbackAdapter3(private val callback: (Throwable) -> Unit) : Realm.Transaction.OnError {
    /**
     * Forwards the Realm error unchanged to the Kotlin lambda.
     */
    override fun onError(error: Throwable) = callback(error)
}
