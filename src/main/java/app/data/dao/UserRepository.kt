/*
 * Keeps a single local User together with its groups and the stored orders in Realm. saveUser runs
 * asynchronously: it removes every other user, updates or creates the given one, rebuilds its
 * groups, then wipes all orders and re-adds them from JSON. deleteAllUsers clears users and orders
 * in the same way. syncUser applies one server record directly on dao.realm. The address and email
 * updates run as blocking transactions.
 */
package app.data.dao

import app.content.model.Order
import app.content.model.OrderItem
import app.content.model.OrderItemVariation
import app.content.model.User
import app.download.deleteAllSubObjectsOrClearReferencesFromRealm
import io.realm.Realm
import io.realm.RealmQuery
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale

/** Repository for user data */
class UserRepository(private val dao: AppDao) {

    /** Save a user locally (one user at a time) */
    fun saveUser(
        userId: Long,
        email: String,
        firstName: String,
        lastName: String,
        sitesJAID: Long,
        userGroups: JSONArray?,
        orders: JSONArray?,
        onSuccess: (() -> Unit)?,
        onError: ((Throwable) -> Unit)?
    ) {
        // UserSuccessCallback and UserErrorCallback accept null, so Realm is always handed
        // non-null listeners even when the caller passes none.
        dao.realm.executeTransactionAsync(
            SaveUserTransaction(userId, sitesJAID, email, firstName, lastName, userGroups, orders),
            UserSuccessCallback(onSuccess),
            UserErrorCallback(onError)
        )
    }

    /** Delete all local user data */
    fun deleteAllUsers(onSuccess: (() -> Unit)?, onError: ((Throwable) -> Unit)?) {
        // Here a missing callback becomes a null listener instead of a wrapper.
        dao.realm.executeTransactionAsync(
            DeleteAllUsersTransaction,
            onSuccess?.let { DoneCallbackAdapter(it) },
            onError?.let { ErrorCallbackAdapter3(it) }
        )
    }

    /** Sync server update to local user */
    fun syncUser(jsonObjectUser: JSONObject, onSuccess: (() -> Unit)?) {

        // getLong and getString throw a JSONException when "id" or "status" is absent, before
        // anything is changed.
        val serverId = jsonObjectUser.getLong("id")
        val status = jsonObjectUser.getString("status")

        // Status is matched against enum constant names; any other value changes nothing, but
        // onSuccess is still invoked below.
        if (status == app.json.AppStatus.delete.name) {
            // syncUser writes to dao.realm without opening a transaction itself, so it must run
            // while a write transaction is open on that Realm.
            val toDelete = dao.realm.where(User::class.java)
                .equalTo("id", serverId).findFirst()
            if (toDelete != null) {
                toDelete.deleteAllSubObjectsOrClearReferencesFromRealm()
                toDelete.deleteFromRealm()
            }
        } else if (status == app.json.AppStatus.update.name || status == app.json.AppStatus.create.name) {
            // Update and create only touch a user that is already stored. For example, status
            // "create" with id 7 and no user 7 present changes nothing; no new user is made from
            // the JSON.
            val rqUser = dao.salesHoursDao.queryUserById(serverId).findFirst()
            if (rqUser != null) {
                // Sub-objects are cleared before the groups are re-added from "groups". No other
                // field of the JSON object is read here.
                rqUser.deleteAllSubObjectsOrClearReferencesFromRealm()
                dao.addGroupsFromArray(rqUser.groups, jsonObjectUser.optJSONArray("groups"))
            }
        }
        onSuccess?.invoke()
    }

    /** Internal transaction for saving a user */
    private class SaveUserTransaction(
        private val userId: Long,
        private val sitesJAID: Long,
        private val userEmail: String,
        private val userFirstName: String,
        private val userLastName: String,
        private val userGroups: JSONArray?,
        private val orders: JSONArray?
    ): Realm.Transaction {
        override fun execute(realm: Realm) {
            // The AppDao wraps the transaction's own Realm, so all lookups see the data being
            // changed.
            val userDao = AppDao(realm)

            // Remove existing other users
            userDao.salesHoursDao.queryOtherUsers(userId).findAll().forEach {
                // Sub-objects are handled while the user is still valid; the user itself is
                // deleted only afterwards.
                it.deleteAllSubObjectsOrClearReferencesFromRealm()
                it.deleteFromRealm()
            }

            // Update or create user
            val user = userDao.salesHoursDao.queryUserById(userId).findFirst()?.apply {
                // The same four fields are set on both the update path and the create path.
                appId = sitesJAID
                email = userEmail
                firstName = userFirstName
                lastName = userLastName
            } ?: realm.createObject(User::class.java, userId).apply {
                appId = sitesJAID
                email = userEmail
                firstName = userFirstName
                lastName = userLastName
            }

            // Existing sub-objects are cleared first, so the groups end up as exactly userGroups
            // and no old groups survive.
            user.deleteAllSubObjectsOrClearReferencesFromRealm()
                userDao.addGroupsFromArray(user.groups, userGroups)

            // Clear orders
            realm.where(Order::class.java).findAll().deleteAllFromRealm()
            // Every order, item and variation in the Realm is deleted, not only those of this
            // user. If orders is null, none remain afterwards.
            realm.where(OrderItem::class.java).findAll().deleteAllFromRealm()
            realm.where(OrderItemVariation::class.java).findAll().deleteAllFromRealm()

            // Re-add orders
            orders?.let {
                // Order dates are parsed with the "yyyy-MM-dd" pattern in the device's default
                // locale.
                userDao.orderQueries.syncOrders(it, null,
                    SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                )
            }
        }
    }

    // Queries
    /** Query for a user based on their id */
    fun queryUserById(id: Long): RealmQuery<User> =
        queryUsersInRealm(dao.realm).applyId(id)

    /** Query for all other api_users besides the current one */
    fun queryOtherUsers(id: Long): RealmQuery<User> =
        queryUsersInRealm(dao.realm).applyNotId(id)

    /** Query for api_users of a specific app */
    fun queryUsersByAppId(appId: Long): RealmQuery<User> =
        queryUsersInRealm(dao.realm).applyAppId(appId)

    /** Query for all other api_users besides those of a specific app */
    fun queryUsersExcludingAppId(appId: Long): RealmQuery<User> =
        queryUsersInRealm(dao.realm).applyNotAppId(appId)

    /** Query for the connected api_users only */
    fun queryConnectedUsers(): RealmQuery<User> = dao.realm.queryUserConnected()

    /** Update user address locally */
    fun updateUserAddress(
        id: Long,
        street: String,
        street2: String,
        postalCode: String,
        locality: String,
        country: String,
        phoneNumber: String
    ) {
        dao.realm.executeTransaction(UpdateUserAddressTransaction(id, street, street2, postalCode, locality, country, phoneNumber))
    }

    /** Update user email locally */
    fun updateUserEmail(id: Long, emailValid: String) {
        dao.realm.executeTransaction(UpdateUserEmailTransaction(id, emailValid))
    }

    // Internal helpers and transactions
    companion object UserQueries {
        /**
         * These private extensions each add one equality or inequality filter on "id" or "appId".
         */
        private fun RealmQuery<User>.applyId(id: Long): RealmQuery<User> = equalTo("id", id)

        private fun RealmQuery<User>.applyNotId(id: Long): RealmQuery<User> = notEqualTo("id", id)

        private fun RealmQuery<User>.applyAppId(appId: Long): RealmQuery<User> = equalTo("appId", appId)

        private fun RealmQuery<User>.applyNotAppId(appId: Long): RealmQuery<User> = notEqualTo("appId", appId)

        /**
         * All user queries start from this unfiltered query on the Realm that is passed in.
         */
        private fun queryUsersInRealm(realm: Realm): RealmQuery<User> =
            realm.where(User::class.java)
    }

    /**
     * Adapts a nullable Kotlin lambda to Realm's success listener; it does nothing when no lambda
     * is given.
     */
    private class UserSuccessCallback(private val callback: (() -> Unit)?): Realm.Transaction.OnSuccess {
        override fun onSuccess() {
            callback?.invoke()
        }
    }

    /**
     * Does the same for errors, forwarding the Throwable only when a lambda exists.
     */
    private class UserErrorCallback(private val callback: ((Throwable) -> Unit)?): Realm.Transaction.OnError {
        override fun onError(error: Throwable) {
            callback?.invoke(error)
        }
    }

    /**
     * Holds no state, so one shared object serves every call.
     */
    private object DeleteAllUsersTransaction : Realm.Transaction {
        override fun execute(realm: Realm) {
            // Sub-objects are cleared before each user is deleted, matching the order used in
            // SaveUserTransaction.
            realm.where(User::class.java).findAll().forEach {
                it.deleteAllSubObjectsOrClearReferencesFromRealm()
                it.deleteFromRealm()
            }
            realm.where(Order::class.java).findAll().deleteAllFromRealm()
            realm.where(OrderItem::class.java).findAll().deleteAllFromRealm()
            realm.where(OrderItemVariation::class.java).findAll().deleteAllFromRealm()
        }
    }

    private class UpdateUserAddressTransaction(
        private val id: Long,
        private val street: String,
        private val street2: String,
        private val postalCode: String,
        private val locality: String,
        private val country: String,
        private val phoneNumber: String
    ): Realm.Transaction {
        /**
         * If no user has this id, the transaction writes nothing and finishes normally.
         */
        override fun execute(realm: Realm) {
            realm.let {
                AppDao(it)
                    .salesHoursDao.queryUserById(id).findFirst()
                    ?.let { user ->
                        user.street = street
                        // Every address field, including empty strings, overwrites the stored
                        // value.
                        user.street2 = street2
                        user.postalCode = postalCode
                        user.locality = locality
                        user.country = country
                        user.phoneNumber = phoneNumber
                    }
            }
        }
    }

    private class UpdateUserEmailTransaction(
        private val id: Long,
        private val emailValid: String
    ): Realm.Transaction {
        /**
         * The email is replaced only when a user with this id is found; otherwise the blocking
         * transaction commits with no change.
         */
        override fun execute(realm: Realm) {
            realm.let {
                AppDao(it)
                    .salesHoursDao.queryUserById(id).findFirst()
                    ?.let { user ->
                        user.email = emailValid
                    }
            }
        }
    }
}
