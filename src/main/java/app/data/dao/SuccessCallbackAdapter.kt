/*
 * Adapts a no-argument Kotlin lambda to Realm's transaction success callback.
 */
package app.data.dao

import io.realm.Realm

class SuccessCallbackAdapter(private val callback: () -> Unit) : Realm.Transaction.OnSuccess {
    override fun onSuccess() { callback() }
}
