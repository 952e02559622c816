package app.content.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * A section of a technical sheet: its rows (fields) and an optional footer.
 */
open class TechSheetSection(
    @PrimaryKey var id: Long = 0,
    var sheetId: String = "",
    var position: Int = 0,
    var title: String = "",
    var subtitle: String? = null,
    var footer: String? = null,
    var isVisible: Boolean = true,
    var fields: RealmList<ChoiceField> = RealmList()
) : RealmObject()
