/*
 * Holds one cart line as a Realm record. The sheet is kept both as a link and as its id string,
 * and the two getters rename the link and the chosen options for the cart screens.
 */
package app.content.model

import io.realm.RealmList
import io.realm.RealmObject

/**
 * A line of the cart: a product sheet, the chosen option of each of its variation types, and a
 * quantity.
 */
open class CartItem(
    var sheet: ContentItem? = null,
    var sheetId: String = "",
    var quantity: Int = 0,
    var cartItemVariationOptions: RealmList<CartItemOption> = RealmList()
) : RealmObject() {
    // The names the cart screens read the sheet and the options under
    val contentItem: ContentItem? get() = sheet
    val options: RealmList<CartItemOption> get() = cartItemVariationOptions
}
