package app.content.model

import io.realm.RealmList
import io.realm.RealmObject

/**
 * components keeps list order, which is stored apart from each FormField.order.
 */
open class FormSection(
        var title: String = "",
        var columns: Int = 0,
        var components: RealmList<FormField> = RealmList()
) : RealmObject() {
    // The name the form screens read the components under
    val fields: RealmList<FormField> get() = components
}
