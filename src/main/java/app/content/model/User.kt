package app.content.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * The connected user (one at a time), with the delivery address and the groups that open
 * restricted content.
 */
open class User(
    @PrimaryKey var id: Long = 0,
    var appId: Long = 0,
    var email: String = "",
    var firstName: String = "",
    var lastName: String = "",
    var street: String = "",
    var street2: String = "",
    var postalCode: String = "",
    var locality: String = "",
    var country: String = "",
    var phoneNumber: String = "",
    var groups: RealmList<Group> = RealmList()
) : RealmObject()
