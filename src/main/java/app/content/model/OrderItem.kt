/*
 * One line of an order: its title, quantity, total and chosen variations.
 */
package app.content.model

import io.realm.RealmList
import io.realm.RealmObject

open class OrderItem(
    var title: String = "",
    var quantity: Int = 0,
    var total: Float = 0f,
    var variations: RealmList<OrderItemVariation> = RealmList()
) : RealmObject()
