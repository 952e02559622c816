/*
 * Keeps Realm data consistent during downloads by removing or unlinking an object's owned children
 * before the object itself is deleted, by filtering objects on their active and group flags, and
 * by computing the next numeric primary key. The cleanup function dispatches on the runtime type
 * and calls itself for nested owners, as in GForm to FormSection to FormField or TechSheet to
 * TechSheetSection to its fields. Realm only allows these deletions and list changes inside a
 * write transaction, so callers must already be in one.
 */
package app.download

import app.content.model.Ad
import app.content.model.App
import app.content.model.BusinessProfile
import app.content.model.CartItem
import app.content.model.Category
import app.content.model.Category2
import app.content.model.ChoiceField
import app.content.model.Condition
import app.content.model.ContentItem
import app.content.model.FormField
import app.content.model.FormSection
import app.content.model.GForm
import app.content.model.Message
import app.content.model.Order
import app.content.model.OrderItem
import app.content.model.SheetNotice
import app.content.model.SheetPhoto
import app.content.model.SheetStep
import app.content.model.TechSheet
import app.content.model.TechSheetSection
import app.content.model.User

import io.realm.Realm
import io.realm.RealmObject

/**
 * Delete all sub-objects of a realm object (or clear its references) to avoid orphaning.
 */
fun RealmObject.deleteAllSubObjectsOrClearReferencesFromRealm() {
    // Types without a branch fall through and nothing is changed.
    when(this) {
        is ContentItem -> {
            // deleteAllFromRealm removes the linked objects from the database, while clear() only
            // empties the list and leaves its targets in place.
            addresses.deleteAllFromRealm()
            mails.deleteAllFromRealm()
            phones.deleteAllFromRealm()
            websites.deleteAllFromRealm()
            photos.deleteAllFromRealm()
            files.deleteAllFromRealm()
            suggestions.deleteAllFromRealm()
            tags.clear()
            sheetCategories.deleteAllFromRealm()
            buttonActionFiles.deleteAllFromRealm()
            buttonQuizzAnswers.clear()
            buttonGameImages.deleteAllFromRealm()
            groupsAllOf.deleteAllFromRealm()
            groupsOneOf.deleteAllFromRealm()
            // Each child is cleaned before the list is deleted, because deleted objects become
            // invalid and their own sub-lists could no longer be reached.
            productVariationsTypes.forEach { it.deleteAllSubObjectsOrClearReferencesFromRealm() }
            productVariationsTypes.deleteAllFromRealm()
            ads.clear()
            occurrences.clear()
        }
        is Category -> {
            photos.deleteAllFromRealm()
            groupsAllOf.deleteAllFromRealm()
            groupsOneOf.deleteAllFromRealm()
        }
        is Ad -> {
            categories.clear()
            sheets.clear()
        }
        is Order -> {
            // Order items are recursed into first so their variations are deleted before the items
            // themselves.
            items.forEach { orderItem -> orderItem.deleteAllSubObjectsOrClearReferencesFromRealm() }
            items.deleteAllFromRealm()
        }
        is OrderItem -> {
            variations.deleteAllFromRealm()
        }
        is Category2 -> {
            scores.deleteAllFromRealm()
        }
        is TechSheet -> {
            // Sections need recursion for their fields, while photos are deleted directly.
            sections.forEach { techSheetSection -> techSheetSection.deleteAllSubObjectsOrClearReferencesFromRealm() }
            photos.deleteAllFromRealm()
            sections.deleteAllFromRealm()
        }
        is TechSheetSection -> {
            // Fields that are ChoiceField instances have their values deleted by the branch below
            // before the fields go.
            fields.forEach { it.deleteAllSubObjectsOrClearReferencesFromRealm() }
            fields.deleteAllFromRealm()
        }
        is ChoiceField -> {
            getValues().deleteAllFromRealm()
        }
        is User -> {
            groups.deleteAllFromRealm()
        }
        is Message -> {
            groupsAllOf.deleteAllFromRealm()
            groupsOneOf.deleteAllFromRealm()
        }
        is SheetStep -> {
            steps.deleteAllFromRealm()
        }
        is Condition -> {
            // These are single links rather than lists, so a null operator is skipped.
            startOperator?.deleteFromRealm()
            endOperator?.deleteFromRealm()
            groupsAllOf.deleteAllFromRealm()
            groupsOneOf.deleteAllFromRealm()
        }
        is GForm -> {
            sections.forEach { it.deleteAllSubObjectsOrClearReferencesFromRealm() }
            sections.deleteAllFromRealm()
        }
        is FormSection -> {
            fields.forEach { it.deleteAllSubObjectsOrClearReferencesFromRealm() }
            fields.deleteAllFromRealm()
        }
        is FormField -> {
            options.deleteAllFromRealm()
        }
        is App -> {
            // Languages are only unlinked here, unlike BusinessProfile languages, which are
            // deleted.
            getLanguages().clear()
        }
        is BusinessProfile -> {
            languages.deleteAllFromRealm()
            colors.deleteAllFromRealm()
        }
        is CartItem -> {
            cartItemVariationOptions.deleteAllFromRealm()
        }
        is SheetPhoto -> {
            items.deleteAllFromRealm()
        }
        is SheetNotice -> {
            entries.deleteAllFromRealm()
        }
    }
}


/**
 * Filter realm objects on the active state (and allowed content items and categories).
 */
fun <E : RealmObject> E.isActiveAndAllowed(): Boolean {
    // Only ContentItem and Category must be both active and allowed by groups; any other type
    // passes. For example, an inactive Category gives false, while an Ad always gives true.
    return (this is ContentItem && (active && groupsAllowed())) ||
            (this !is ContentItem && (this !is Category || (active && groupsAllowed())))
}

/**
 * Retrieve next primary key value to use for an object creation.
 */
fun <T : RealmObject> Realm.nextPrimaryKey(c: Class<T>, field: String): Long {
    // max returns null on an empty table, so the first key is 0 + 1 = 1; with a current maximum of
    // 41 the result is 42.
    return (where(c).max(field)?.toLong() ?: 0L) + 1L
}
