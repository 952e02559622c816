/*
 * Reads stored orders and applies a JSON order feed to Realm. For each feed entry, the status
 * picks the action: delete the order, or create or update it and rebuild its item and variation
 * objects from the JSON. Objects are created and deleted directly, so syncOrders must run inside a
 * Realm write transaction opened by the caller.
 */
package app.data.dao

import app.content.model.Order
import app.content.model.OrderItem
import app.content.model.OrderItemVariation
import app.download.deleteAllSubObjectsOrClearReferencesFromRealm
import app.json.AppStatus
import app.json.JsonObjectUtils
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.Sort
import java.text.DateFormat
import org.json.JSONArray

class OrderQueries(private val dao: AppDao) {
    fun queryOrderById(orderId: Long): RealmQuery<Order> {
        return dao.realm.queryOrders().whereId(orderId)
    }

    fun queryOrdersSortedById(): RealmQuery<Order> {
        return dao.realm.queryOrders().sort("id", Sort.DESCENDING)
    }

    fun countOrders(): Long {
        return dao.realm.queryOrders().count()
    }

    /**
     * onEachOrder fires once per entry before its status is checked, so unknown statuses are
     * counted too. sdfDateReceived parses the date field.
     */
    fun syncOrders(jsonArrayOrders: JSONArray, onEachOrder: (() -> Unit)?, sdfDateReceived: DateFormat) {
        val orders = JsonObjectUtils.toJsonObjectList(jsonArrayOrders, false)
        if (orders != null) {
            for (jsonOrder in orders) {
                onEachOrder?.invoke()
                // getString and getLong throw when status or id is missing, and that ends the sync
                // at this entry.
                val status = jsonOrder.getString("status")
                val orderId = jsonOrder.getLong("id")
                // Statuses other than delete, update and create are skipped without any change.
                if (status ==  AppStatus.delete.name) {
                    val order = dao.realm.where(Order::class.java).equalTo("id", orderId).findFirst()
                    if (order != null) {
                        // Sub-objects are handled before the order itself is deleted, while the
                        // order can still reach them.
                        order.deleteAllSubObjectsOrClearReferencesFromRealm()
                        order.deleteFromRealm()
                    }
                } else if (status ==  AppStatus.update.name || status ==  AppStatus.create.name) {
                    // Update and create share one path: an existing order with this id is reused,
                    // or a new one is created with the id as its primary key.
                    val order = dao.realm.where(Order::class.java).equalTo("id", orderId).findFirst() ?: dao.realm.createObject<Order>(Order::class.java, orderId)
                    // Runs before items are added, so each update rebuilds the item list from the
                    // JSON.
                    order.deleteAllSubObjectsOrClearReferencesFromRealm()
                    val dateReceived = jsonOrder.optString("date")
                    // optString returns an empty string for a missing date, which is stored as
                    // null. A date that does not parse throws and ends the sync.
                    order.dateReceived = if (dateReceived.isNotEmpty()) sdfDateReceived.parse(dateReceived) else null
                    order.paymentType = jsonOrder.optString("payment_type")
                    order.paymentMethod = jsonOrder.optString("payment_method")
                    // optDouble gives NaN for a missing amount, and that NaN is stored as a float.
                    order.cartTotal = jsonOrder.optDouble("cart_total").toFloat()
                    order.shippingCost = jsonOrder.optDouble("shipping_cost").toFloat()
                    order.transactionCost = jsonOrder.optDouble("transaction_cost").toFloat()
                    val orderItems = JsonObjectUtils.toJsonObjectList(jsonOrder.optJSONArray("items"), false)
                    if (orderItems != null) {
                        for (jsonOrderItem in orderItems) {
                            // Items and variations are created without a primary key, so each sync
                            // adds new objects that reach the order only through its lists.
                            val orderItem = dao.realm.createObject<OrderItem>(OrderItem::class.java)
                            orderItem.title = jsonOrderItem.optString("title")
                            orderItem.quantity = jsonOrderItem.optInt("quantity")
                            orderItem.total = jsonOrderItem.optDouble("total").toFloat()
                            val orderItemVariations = JsonObjectUtils.toJsonObjectList(jsonOrderItem.optJSONArray("variations"), false)
                            if (orderItemVariations != null) {
                                for (jsonOrderItemVariation in orderItemVariations) {
                                    val orderItemVariation = dao.realm.createObject<OrderItemVariation>(OrderItemVariation::class.java)
                                    orderItemVariation.title = jsonOrderItemVariation.optString("title")
                                    orderItemVariation.price = jsonOrderItemVariation.optDouble("price")
                                    orderItem.variations.add(orderItemVariation)
                                }
                            }
                            order.items.add(orderItem)
                        }
                    }
                }
            }
        }
    }

    private fun RealmQuery<Order>.whereId(orderId: Long): RealmQuery<Order> {
        return this.apply {
            equalTo("id", orderId)
        }
    }

    private fun Realm.queryOrders(): RealmQuery<Order> {
        return this.where(Order::class.java)
    }
}
