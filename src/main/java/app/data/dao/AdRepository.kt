/*
 * Builds Realm queries for Ad objects that are active and whose from/to window contains the
 * current time, narrowed by display type and by category or sheet id. Each public method starts a
 * fresh query on dao.realm and adds conditions through one shared AdQueryBuilder. Realm joins
 * chained conditions with AND, so every filter narrows the result. getAdById runs its query and
 * returns the first match or null. The other methods return the query unexecuted, so callers
 * decide how to fetch results.
 */
package app.data.dao

import app.content.model.Ad

import io.realm.Realm
import io.realm.RealmQuery

import java.util.Date

class AdRepository(private val dao: AppDao) {
    private class AdQueryBuilder {
        // Base query
        fun createAdQuery(realm: Realm) = realm.queryAds()

        // IDs
        fun applyIdFilter(query: RealmQuery<Ad>, id: Long) = query.whereId(id)

        // Display Type
        fun applyDisplayTypeFilter(query: RealmQuery<Ad>, type: String) =
            query.whereDisplayType(type)

        // Category Relations
        fun applyCategoryIdFilter(query: RealmQuery<Ad>, categoryId: String) =
            query.whereCategoryId(categoryId)

        // Sheet Relations
        fun applySheetIdFilter(query: RealmQuery<Ad>, sheetId: String) =
            query.whereSheetId(sheetId)

        // Active Status
        fun applyActiveFilter(query: RealmQuery<Ad>) = query.whereActive()

        // Date Range
        fun applyDateRange(query: RealmQuery<Ad>, date: Date = Date()) =
            query.whereBetweenDates(date)

        companion object {
            fun RealmQuery<Ad>.whereId(id: Long) = equalTo("id", id)
            fun RealmQuery<Ad>.whereDisplayType(type: String) = equalTo("displayType", type)
            // The path goes through the categories link, so an ad matches when any one of its
            // linked categories has this id.
            fun RealmQuery<Ad>.whereCategoryId(categoryId: String) = equalTo("categories.id", categoryId)
            fun RealmQuery<Ad>.whereSheetId(sheetId: String) = equalTo("sheets.id", sheetId)
            fun RealmQuery<Ad>.whereActive() = equalTo("active", true)
            // An ad qualifies when from <= date <= to, with both ends inclusive: for from 09:00
            // and to 17:00, a date of 17:00 still matches. The default Date() is taken at each
            // call, so it is the time the query is built.
            fun RealmQuery<Ad>.whereBetweenDates(date: Date = Date()) = apply {
                lessThanOrEqualTo("from", date)
                greaterThanOrEqualTo("to", date)
            }
            fun Realm.queryAds() = where(Ad::class.java)
        }
    }

    /**
     * Runs the query at once. It returns null when the id exists but the ad is inactive or outside
     * its date window.
     */
    fun getAdById(id: Long) =
        builder.createAdQuery(dao.realm)
            .apply { builder.applyIdFilter(this, id).also {
                builder.applyActiveFilter(it)
                builder.applyDateRange(it)
            } }
            .findFirst()

    /**
     * Returns the unexecuted query. Results follow the date window as of this call, not as of when
     * the results are read.
     */
    fun getCategoryAds(categoryId: String) =
        builder.createAdQuery(dao.realm)
            .apply { builder.applyDisplayTypeFilter(this, Ad.DISPLAY_TYPE_CATEGORY).also {
                builder.applyActiveFilter(it)
                builder.applyDateRange(it)
                builder.applyCategoryIdFilter(it, categoryId)
            } }

    fun getSliderAds() =
        builder.createAdQuery(dao.realm)
            .apply { builder.applyDisplayTypeFilter(this, Ad.DISPLAY_TYPE_SLIDER).also {
                builder.applyActiveFilter(it)
                builder.applyDateRange(it)
            } }

    fun getFullCategoryAds(categoryId: String) =
        builder.createAdQuery(dao.realm)
            .apply { builder.applyDisplayTypeFilter(this, Ad.DISPLAY_TYPE_FULL_CATEGORY).also {
                builder.applyActiveFilter(it)
                builder.applyDateRange(it)
                builder.applyCategoryIdFilter(it, categoryId)
            } }

    fun getCategoryListingAds(categoryId: String) =
        builder.createAdQuery(dao.realm)
            .apply { builder.applyDisplayTypeFilter(this, Ad.DISPLAY_TYPE_CATEGORY_LISTING).also {
                builder.applyActiveFilter(it)
                builder.applyDateRange(it)
                builder.applyCategoryIdFilter(it, categoryId)
            } }

    fun getFullSheetAds(sheetId: String) =
        builder.createAdQuery(dao.realm)
            .apply { builder.applyDisplayTypeFilter(this, Ad.DISPLAY_TYPE_FULL_SHEET).also {
                builder.applyActiveFilter(it)
                builder.applyDateRange(it)
                builder.applySheetIdFilter(it, sheetId)
            } }

    companion object {
        /**
         * The builder has no fields, so every repository instance shares it and each call works
         * only on the query passed in.
         */
        private val builder = AdQueryBuilder()
    }
}
