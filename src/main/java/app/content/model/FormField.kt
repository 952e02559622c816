/*
 * Realm-persisted form field keyed by id, carrying display text, length and value limits, a type
 * string and an ordered list of FieldOption pairs. The isRequired property returns the required
 * flag unchanged for readers that use that name.
 */
package app.content.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class FormField(
        @PrimaryKey var id: Long = 0,
        var order: Int = 0,
        var type: String = "",
        var title: String = "",
        var description: String = "",
        var placeHolder: String = "",
        var defaultValue: String = "",
        var minLength: Int = 0,
        var required: Boolean = false,
        var suffix: String = "",
        var maxLength: Int = 0,
        var timestamp: Long = 0,
        var readOnly: Boolean = false,
        var minValue: Int? = null,
        var maxValue: Int? = null,
        var precision: Int = 0,
        var numberType: String = "",
        var options: RealmList<FieldOption> = RealmList()
) : RealmObject() {
    // The name the form fields read the required flag under
    val isRequired: Boolean get() = required
    /**
     * String values for the type field; since type defaults to empty, a new field matches none of
     * these until one is set.
     */
    companion object {
        val TYPE_CHECKBOX = "checkbox"
        val TYPE_CHECKBOXES = "checkboxes"
        val TYPE_RADIO = "radio"
        val TYPE_SELECT = "select"
        val TYPE_DATE = "date"
        val TYPE_EMAIL = "email"
        val TYPE_NUMBER = "number"
        val TYPE_TEXTAREA = "textarea"
        val TYPE_TEXTFIELD = "textfield"
        val TYPE_FIELDSET = "fieldset"
        val TYPE_IMAGE = "image"
        val TYPE_MARKUP = "markup"
    }
}
