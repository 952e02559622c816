package app.content.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

/**
 * An order of the user, as the backend returns it.
 */
open class Order(
    @PrimaryKey var id: Long = 0,
    var dateReceived: Date? = null,
    var paymentType: String = "",
    var paymentMethod: String = "",
    var cartTotal: Float = 0f,
    var shippingCost: Float = 0f,
    var transactionCost: Float = 0f,
    var items: RealmList<OrderItem> = RealmList()
) : RealmObject()
