package app.content.model

import io.realm.RealmList
import io.realm.RealmObject

/**
 * The technical sheet of a sheet: its sections, its media, and the clients whose values it shows.
 */
open class TechSheet(
    var sections: RealmList<TechSheetSection> = RealmList(),
    var photos: RealmList<TechSheetMedia> = RealmList(),
    var clients: RealmList<TechSheetItem> = RealmList()
) : RealmObject()
