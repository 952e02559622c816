package app.content.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * A form: its sections of fields, and the message shown once it is sent.
 */
open class GForm(
    @PrimaryKey var id: Long = 0,
    var confirmationMessage: String? = null,
    var sections: RealmList<FormSection> = RealmList()
) : RealmObject()
