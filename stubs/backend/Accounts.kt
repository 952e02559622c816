// Stand-in for the backend's accounts and orders (/api/user/*, /api/order/*), because the real backend is not
// reachable from the build machines: users that register, log in, recover their password, and the orders they place.
package backend

import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A user of the backend. identifier is the member number used to log in with an SMS code. */
class BackendUser(
        val id: Long,
        var email: String,
        var password: String,
        var firstName: String,
        var lastName: String,
        var identifier: String?,
        val groups: MutableList<String>,
        val appId: Long
)

/** An order; state is received (pick-up payment), pending, paid or cancelled (in-app payment). */
class BackendOrder(
        val id: Long,
        val userId: Long,
        val appId: Long,
        val date: Date,
        val paymentType: String,
        val items: JSONArray,
        val cartTotal: Double,
        val shippingCost: Double,
        val transactionCost: Double,
        val shippingId: String,
        val note: String,
        val address: JSONObject,
        var state: String,
        var changedAt: Long
) {
    val total: Double get() = cartTotal + shippingCost + transactionCost

    /** The payment as the order history shows it. */
    val paymentMethod: String
        get() = when (state) {
            "received" -> "Payment on pick-up"
            "paid" -> "Card"
            "cancelled" -> "Payment cancelled"
            else -> "Awaiting payment"
        }

    /** The order in the shape OrderQueries.syncOrders reads. */
    fun toJson(status: String): JSONObject = JSONObject()
            .put("id", id)
            .put("status", status)
            .put("date", SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date))
            .put("payment_type", paymentType)
            .put("payment_method", paymentMethod)
            .put("cart_total", cartTotal)
            .put("shipping_cost", shippingCost)
            .put("transaction_cost", transactionCost)
            .put("items", items)
}

class Accounts(seed: JSONArray?, private val defaultAppId: Long) {
    private val random = SecureRandom()
    private val users = LinkedHashMap<Long, BackendUser>()
    private val orders = LinkedHashMap<Long, BackendOrder>()
    private val recoveryCodes = HashMap<String, String>()
    private val smsCodes = HashMap<String, String>()
    private val dataRequests = ArrayList<Long>()
    private var nextUserId = 1L
    private var nextOrderId = 1001L

    init {
        for (i in 0 until (seed?.length() ?: 0)) {
            val u = seed!!.getJSONObject(i)
            val groups = u.optJSONArray("groups")?.let { DemoContent.strings(it) } ?: emptyList()
            addUser(u.getString("email"), u.getString("password"), u.optString("firstname"), u.optString("lastname"),
                    groups, u.optString("identifier").ifEmpty { null }, u.optLong("app_id", defaultAppId))
        }
    }

    @Synchronized
    fun addUser(email: String, password: String, firstName: String, lastName: String, groups: List<String>,
                identifier: String?, appId: Long = defaultAppId): BackendUser {
        val user = BackendUser(nextUserId++, email.trim(), password, firstName, lastName, identifier, groups.toMutableList(), appId)
        users[user.id] = user
        return user
    }

    @Synchronized
    fun userByEmail(email: String): BackendUser? = users.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    @Synchronized
    fun user(id: Long): BackendUser? = users[id]

    /** A user by its id, or else by its identifier (the SMS login sends the identifier where the data call wants an id). */
    @Synchronized
    fun userByIdOrIdentifier(key: String): BackendUser? =
            key.toLongOrNull()?.let { users[it] } ?: users.values.firstOrNull { it.identifier != null && it.identifier.equals(key.trim(), ignoreCase = true) }

    @Synchronized
    fun deleteUser(id: Long): Boolean = users.remove(id) != null

    /** A new four-digit code for a password change (the app's form takes four), kept until it is used. */
    @Synchronized
    fun newRecoveryCode(email: String): String = (1000 + random.nextInt(9000)).toString().also { recoveryCodes[email.trim().lowercase()] = it }

    @Synchronized
    fun recoveryCode(email: String): String? = recoveryCodes[email.trim().lowercase()]

    /** Uses the code: true when it was the one sent to this e-mail. */
    @Synchronized
    fun useRecoveryCode(email: String, code: String): Boolean {
        val key = email.trim().lowercase()
        if (recoveryCodes[key] == null || recoveryCodes[key] != code.trim()) return false
        recoveryCodes.remove(key)
        return true
    }

    @Synchronized
    fun newSmsCode(identifier: String): String = code().also { smsCodes[identifier.trim().lowercase()] = it }

    @Synchronized
    fun smsCode(identifier: String): String? = smsCodes[identifier.trim().lowercase()]

    @Synchronized
    fun addDataRequest(userId: Long) {
        dataRequests += userId
    }

    @Synchronized
    fun dataRequests(): List<Long> = dataRequests.toList()

    private fun code(): String = (100000 + random.nextInt(900000)).toString()

    // Orders

    @Synchronized
    fun addOrder(userId: Long, appId: Long, paymentType: String, items: JSONArray, cartTotal: Double, shippingCost: Double,
                 transactionCost: Double, shippingId: String, note: String, address: JSONObject, state: String, now: Long): BackendOrder {
        val order = BackendOrder(nextOrderId++, userId, appId, Date(now * 1000), paymentType, items, cartTotal,
                shippingCost, transactionCost, shippingId, note, address, state, now)
        orders[order.id] = order
        return order
    }

    @Synchronized
    fun order(id: Long): BackendOrder? = orders[id]

    @Synchronized
    fun allOrders(): List<BackendOrder> = orders.values.toList()

    @Synchronized
    fun ordersOf(userId: Long): List<BackendOrder> = orders.values.filter { it.userId == userId }

    /** The newest change of an order of this app (a new order, a payment). */
    @Synchronized
    fun ordersChangedAt(appId: Long): Long = orders.values.filter { it.appId == appId }.maxOfOrNull { it.changedAt } ?: 0L

    @Synchronized
    fun setOrderState(order: BackendOrder, state: String, now: Long) {
        order.state = state
        order.changedAt = now
    }

    /** The user as the login, SMS and data replies give it (UserFragment.onUserLoaded reads it). */
    @Synchronized
    fun userReply(user: BackendUser): JSONObject = JSONObject()
            .put("status", "ok")
            .put("user_id", user.id)
            .put("email", user.email)
            .put("firstname", user.firstName)
            .put("lastname", user.lastName)
            .put("groups", JSONArray(user.groups))
            .put("orders", JSONArray().also { a -> ordersOf(user.id).forEach { a.put(it.toJson("create")) } })
}
