package app.data.dao

import io.realm.Realm

/** Adapter for success callbacks in Realm transactions */
internal class SuccessAdapter(private val callback: () -> Unit) : Realm.Transaction.OnSuccess {
    /**
     * Bridges Realm's OnSuccess interface to a plain Kotlin lambda.
     */
    override fun onSuccess() = callback()
}
