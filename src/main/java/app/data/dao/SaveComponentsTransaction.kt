package app.data.dao

import android.util.LongSparseArray
import app.content.model.FormField
import app.content.model.GForm
import app.content.model.SheetNotice
import app.content.model.SheetNoticeEntry
import app.download.nextPrimaryKey
import io.realm.Realm

/**
 * Transaction to save the component values for an application.
 *
 */
internal class SaveComponentsTransaction(private val appId: Long, private val componentsValues: LongSparseArray<String>) : Realm.Transaction {

    override fun execute(realm: Realm) {
        // Get the form corresponding to the identifier
        val dao = AppDao(realm)
        // If no form matches appId, or it has no sections, nothing is saved.
        val component = dao.realm.where(GForm::class.java).equalTo("id", appId).findFirst()

        // Create the configuration object
        if (component != null && component.sections.size > 0) {
            // Every call creates a new record with the next primary key. Earlier saves for the
            // same appId are not replaced.
            val configuration = dao.realm.createObject(SheetNotice::class.java, dao.realm.nextPrimaryKey(SheetNotice::class.java, "id"))
            configuration.appId = appId

            // Browse all existing sections and copy the type and value of the supported fields into the local database
            component.sections.forEach { section ->
                section.fields.forEach { field ->
                    if (field.type == FormField.TYPE_TEXTFIELD || field.type == FormField.TYPE_TEXTAREA || field.type == FormField.TYPE_NUMBER || field.type == FormField.TYPE_EMAIL || field.type == FormField.TYPE_DATE || field.type == FormField.TYPE_CHECKBOXES || field.type == FormField.TYPE_RADIO || field.type == FormField.TYPE_CHECKBOX || field.type == FormField.TYPE_SELECT || field.type == FormField.TYPE_IMAGE) {
                        // Only the field types listed above get an entry. Any other field is
                        // skipped.
                        val entry = dao.realm.createObject(SheetNoticeEntry::class.java)
                        entry.fieldId = field.id
                        entry.type = field.type
                        // A field with no value in componentsValues is stored as an empty string.
                        entry.value = componentsValues.get(field.id) ?: ""
                        configuration.entries.add(entry)
                    }
                }
            }
        }
    }
}
