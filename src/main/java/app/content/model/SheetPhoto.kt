package app.content.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

/**
 * One filling of the satisfaction survey of an app, with its answers.
 */
open class SheetPhoto(
    @PrimaryKey var id: Long = 0,
    var appId: Long = 0,
    var finished: Boolean = false,
    var date: Date = Date(),
    var items: RealmList<SurveyItem> = RealmList()
) : RealmObject()
