/*
 * Adapts a Kotlin lambda to Realm's transaction error callback, passing the throwable through.
 */
package app.data.dao

import io.realm.Realm

class ErrorCallbackAdapter(private val callback: (Throwable) -> Unit) :
    Realm.Transaction.OnError {
    override fun onError(e: Throwable) { callback(e) }
}
