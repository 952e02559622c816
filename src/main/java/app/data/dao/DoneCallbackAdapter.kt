package app.data.dao

import io.realm.Realm

/** Adapter for generic done callbacks in Realm transactions */
internal class DoneCallbackAdapter(private val callback: () -> Unit) : Realm.Transaction.OnSuccess {
    /**
     * Bridges Realm's OnSuccess interface to a plain Kotlin lambda.
     */
    override fun onSuccess() = callback()
}
