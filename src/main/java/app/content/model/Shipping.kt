package app.content.model

import io.realm.RealmObject

/**
 * The shop's delivery costs: a fee, free above a threshold, and an optional (express) fee with its
 * own threshold; and whether paying on removal (pick-up) is offered.
 */
open class Shipping(
    var shippingFee: Float? = null,
    var shippingThreshold: Float? = null,
    var optionalFee: Float? = null,
    var optionalThreshold: Float? = null,
    var paymentRemovalEnabled: Boolean = false,
    // A delivery mode of the shop (delivery to an address, or a pick-up point), as the shop screens list it
    var id: Long = 0,
    var active: Boolean = false,
    var isAvailable: Boolean = true,
    var isDeliveryMode: Boolean = false,
    var label: String = "",
    var isAddressHidden: Boolean = false,
    var address: String? = null,
    var instructions: String? = null,
    var notesRequired: Boolean = false,
    var paymentAppEnabled: Boolean = false,
    var remark: String? = null
) : RealmObject()
