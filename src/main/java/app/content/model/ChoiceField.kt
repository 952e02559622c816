/*
 * Realm-persisted field of a form that offers choices: a title, a default value, a type string and
 * a list of TechSheetCell values. The type is free text, and the companion constants are the known
 * values.
 */
package app.content.model

import io.realm.RealmList
import io.realm.RealmObject

open class ChoiceField(private var title: String = "",
                       private var defaultValue: String = "",
                       private var type: String = "",
                       private var values: RealmList<TechSheetCell> = RealmList()) : RealmObject() {

    /**
     * setType does not check its argument against these constants, so any string can be stored.
     */
    companion object {
        val TEXT_TYPE = "text"
        val LONGTEXT_TYPE = "longtext"
        val LIST_ITEM_TYPE = "list_item"
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it change this object's
     * values.
     */
    fun getValues() = this.values

    fun setDefaultValue(defaultValue: String) {
        this.defaultValue = defaultValue
    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun setType(type: String) {
        this.type = type
    }

    fun getDefaultValue() = this.defaultValue

    fun getTitle() = this.title

    fun getType() = this.type

    /**
     * No-argument constructor for Realm, with every field left at its empty default.
     */
    constructor() : this("")
}
