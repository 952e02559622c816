/*
 * One chosen variation of an order line, with its title and price.
 */
package app.content.model

import io.realm.RealmObject

open class OrderItemVariation(
    var title: String = "",
    var price: Double = 0.0
) : RealmObject()
