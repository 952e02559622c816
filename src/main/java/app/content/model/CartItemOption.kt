package app.content.model

import io.realm.RealmObject

/**
 * The option chosen for one variation type of a cart line.
 */
open class CartItemOption(
    var score: Score? = null,
    var productVariationOptionId: Long = 0
) : RealmObject()
